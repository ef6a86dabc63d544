/*
 * Robolectric tests that drive the Audio361876 screen against a local server (Radio) and a Host
 * that stands in for the phone: its tags, playable tracks, services and permissions. Each test
 * opens the screen through open, which waits for the playlist manager's broadcasts collected in
 * heard. Those broadcasts check how the playlist is found, loaded, expanded and saved. Later tests
 * work the rows, context menu (item 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share),
 * control bar and options menu, and check the shared AudioService, toasts, dialogs, notification
 * and preferences. The fields heard, controller and service are shared by the helpers and rebuilt
 * for each test in setUp.
 */
package com.ralreria.Cita;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361876 by its own code: its feed playlist through its PlaylistManager, its track info
 * helpers (Audio361876Track*), its rows, control bar and options menu driving the audio
 * service, its notification, its shuffle and repeat buttons, setting its sounds, and its shares.
 * The phone's media player knows Chime (asset, 4 s) and Bell (URL, 6 s).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361876Test {
   /**
    * Action prefix of the playlist manager's broadcasts; appending "action.CANCEL" gives the
    * cancel request sent straight to the manager.
    */
   private static final String PREFIX = "com.ralreria.Cita.Audio361876.PlaylistManager.";
   /**
    * Name of the saved playlist in the app's files folder; the tests check that it exists and
    * rewrite its timestamp.
    */
   private static final String FILE = "Audio361876_playlist.json";
   /**
    * Description of the live-stream track, expected as the last field of its info dialog.
    */
   private static final String STREAM = "The live stream of the local radio server.";

   private final Application app = RuntimeEnvironment.getApplication();
   /** The manager's broadcasts, each as "ACTION STATUS" or, with no status, "ACTION". */
   private List<String> heard;
   /**
    * Built once per test; gives the services, rows, clicks and waiting used throughout.
    */
   private Host host;
   private AudioService service;
   /**
    * Set by open and replaced by the notification test, so helpers read the current screen from
    * it.
    */
   private ActivityController<Audio361876> controller;

   @Before
   public void setUp() throws Exception {
      // Started before the tags are registered, because the bell's tags and playable length are
      // keyed on Radio.BASE URLs.
      Radio.start();
      host = new Host(app);
      // The same AudioService instance the screen talks to, so tests can read its position, state
      // and playlist.
      service = host.service(AudioService.class);
      // The phone's part: the tags it reads from the server's file and from the asset, and the
      // tracks its media player can play, with their lengths.
      host.tags(Radio.BASE + "/audio/bell.mp3", "Bell", "Cita Sounds", "Little Bells", "2023");
      host.assetTags("chime.mp3", "Chime", "Cita Sounds", "Little Bells", "2024");
      host.playableAsset("chime.mp3", 4000);
      host.playable(Radio.BASE + "/audio/bell.mp3", 6000);
      // Fresh per test, so a broadcast from an earlier test never satisfies a wait.
      heard = host.playlistManagerBroadcasts(PREFIX);
   }

   @After
   public void tearDown() throws Exception {
      // Sets the server delay back to zero after each test.
      Radio.delay(0);
   }

   /**
    * Opens the screen from its launcher intent and waits for the manager's broadcast.
    */
   private Audio361876 open(String lastHeard) {
      // Starts the activity from its launcher intent; the controller is kept for close, recreate
      // and the context menu.
      controller = host.launch(Audio361876.class);
      // Waits up to 5000 ms; on timeout the message shows every broadcast heard so far.
      assertTrue(heard.toString(), host.settle(5000, () -> heard.contains(lastHeard)));
      return controller.get();
   }

   /**
    * Returns the adapter's own item, so setting its uri changes what the next lookup on that row
    * sees.
    */
   private static AudioItem track(Audio361876 screen, int index) {
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
   }

   /**
    * Closes the screen, which saves its playlist on stop, and waits for the save.
    */
   private void close() {
      // Cleared first so that only the save caused by this close can satisfy the wait.
      heard.clear();
      controller.pause().stop().destroy();
      assertTrue(host.settle(2000, () -> heard.contains("PLAYLIST_SAVED")));
      // Cleared again so the next open's broadcast list starts empty and can be compared whole.
      heard.clear();
   }

   @Test
   public void opensWithItsTitleAndItsTracksInOrderExpandingItsFeedAndSavingIt() {
      // The first open finds no saved file, so it expands the feed and then saves.
      Audio361876 screen = open("PLAYLIST_SAVED");

      assertEquals("Audio 361876", screen.getSupportActionBar().getTitle().toString());
      String[] titles = screen.getResources().getStringArray(R.array.Audio361876_track_titles);
      String[] types = screen.getResources().getStringArray(R.array.Audio361876_track_types);
      List<String> expected = new ArrayList<>();
      for (int i = 0; i < titles.length; i++) {
         // Each PODCAST entry of the resources becomes the two rows "Episode 1" and "Episode 2";
         // any other type keeps its own title as one row.
         expected.addAll("PODCAST".equals(types[i]) ? Arrays.asList("Episode 1", "Episode 2") :
                 Collections.singletonList(titles[i]));
      }
      assertEquals(expected, host.rows(screen));
      // NOT_FOUND is the status of the missing file, then the expand, then the save, in that
      // order.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED"), heard);
      assertTrue(new File(app.getFilesDir(), FILE).exists());
   }

   @Test
   public void openedAgainLoadsItsSavedFileAndSavesItWhenClosed() {
      List<String> expanded = host.rows(open("PLAYLIST_SAVED"));
      close();

      Audio361876 screen = open("PLAYLIST_SAVED");

      // With a fresh file the manager loads it and saves again on this open, with no
      // PLAYLIST_EXPANDED between.
      assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
      assertEquals(expanded, host.rows(screen));
   }

   @Test
   public void aSavedFileOlderThanADayIsStaleAndTheFeedIsExpandedAgain() throws Exception {
      open("PLAYLIST_SAVED");
      close();
      File file = new File(app.getFilesDir(), FILE);
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      // Two days of milliseconds (2 × 86400000) are taken off, so the saved time is more than a
      // day old.
      json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
      // Mode 0 rewrites the whole file with the aged JSON.
      try (Writer writer = new OutputStreamWriter(app.openFileOutput(FILE, 0), "UTF-8")) {
         writer.write(json.toString());
      }

      open("PLAYLIST_SAVED");

      // The aged file is reported as STALE, and the feed is then expanded and saved as on a first
      // open.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED"), heard);
   }

   @Test
   public void refreshExpandsTheFeedAgainWhileTheItemSpins() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      // Clears the broadcasts of the opening so only those of the refresh are compared.
      heard.clear();
      Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
      MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

      assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
      // While the expand runs, the refresh item shows a ProgressBar as its action view.
      assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);

      assertTrue(host.settle(5000, () -> heard.contains("PLAYLIST_SAVED")));
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      // After the save the action view is removed again.
      assertNull(MenuItemCompat.getActionView(refresh));
   }

   @Test
   public void anExpandAfterACancelReportsCancelledExpandingAlone() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      heard.clear();
      ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
      // The refresh only queues the EXPAND intent; it is taken here so the test can choose when it
      // runs.
      Intent expand = shadowOf(app).getNextStartedService();
      Audio361876_PlaylistManager manager = host.service(Audio361876_PlaylistManager.class);

      // The CANCEL comes on the main thread while the screen's EXPAND waits for the worker.
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app,
              Audio361876_PlaylistManager.class), 0, 1);
      // The expand is run by hand after the cancel, as the worker would run it.
      manager.onHandleIntent(expand);

      // The predicate is never true, so this is just a 300 ms wait for any late broadcasts.
      host.settle(300, () -> false);
      // Only the error is heard, with no expand or save, and the same status is kept where
      // readStatus finds it.
      assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), heard);
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361876_PlaylistManager.readStatus(app));
   }

   /**
    * Picks "Track info" for a track, sees the progress dialog and returns the info dialog that
    * follows it.
    */
   private Dialog trackInfo(int track) {
      // Item 6 of the row's context menu is track info.
      host.selectInContextMenu(controller.get(), 6, track);
      // The progress dialog shows at once; the info dialog replaces it when the lookup ends.
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertTrue(host.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
      return ShadowDialog.getLatestDialog();
   }

   @Test
   public void urlFileTrackInfoShowsItsTags() {
      open("PLAYLIST_SAVED");
      // The URL track shows the tags registered for the bell in setUp, then null and its
      // description.
      assertEquals(Arrays.asList("Bell", "Cita Sounds", "Little Bells", "2023", null,
              "A bell sound fetched from the server."), TrackInfoTest.info(trackInfo(1)));
   }

   @Test
   public void liveStreamTrackInfoShowsTheServersStatistics() throws Exception {
      open("PLAYLIST_SAVED");
      // Reading one byte from /live keeps a listener connected, so the server's statistics count
      // exactly one listener.
      try (InputStream listener = new URL(Radio.BASE + "/live").openStream()) {
         listener.read();
         List<String> info = TrackInfoTest.info(trackInfo(2));
         assertEquals(Arrays.asList("Cita Live\n\nEvening Tones", null, null, null), info.subList(0, 4));
         // The peak count is not fixed across tests, so only the text around it is checked.
         assertTrue(info.get(4), info.get(4).startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: "));
         assertTrue(info.get(4), info.get(4).endsWith("\nMax listeners: 32\nBitrate: 32 kbps"));
         assertEquals(STREAM, info.get(5));
      }
   }

   @Test
   public void streamWithoutAStatisticsPageIsKeptAsBadAndNotAskedAgain() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      AudioItem stream = track(screen, 2);
      // The stream now points at a plain audio file, which has no statistics page.
      stream.uri = Radio.BASE + "/audio/live.mp3";

      trackInfo(2).dismiss();
      // The first lookup records the URI as bad.
      assertEquals(stream.uri, screen.lastBadHtml);
      // The second lookup shows only the title and description and leaves no task reference
      // behind.
      assertEquals(Arrays.asList("Cita Live", null, null, null, null, STREAM), TrackInfoTest.info(trackInfo(2)));
      assertNull(screen.trackInfoTaskRef);
   }

   @Test
   public void assetThatCannotBeOpenedShowsWhatTheTrackSays() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      // An asset name that cannot be opened makes the dialog fall back to the track's own title
      // and description.
      track(screen, 0).uri = "missing.mp3";

      assertEquals(Arrays.asList("Chime", null, null, null, null, "A short chime stored in the app."),
              TrackInfoTest.info(trackInfo(0)));
      // The item under lookup is cleared once the dialog is shown.
      assertNull(screen.gettingTrackItem);
   }

   @Test
   public void assetInfoAskedForBeforeARotationIsShownWhileThePlaylistLoadsAgain() {
      open("PLAYLIST_SAVED");
      host.selectInContextMenu(controller.get(), 6, 0);
      // Recreated while the asset lookup is still in progress.
      controller.recreate();
      // As the phone prepares the progress dialog again, before the manager has read the playlist.
      controller.get().showDialog(3);
      // Dialog id 2 is the info dialog; it appears once the rebuilt screen has its playlist again.
      assertTrue(host.settle(10000, () -> shadowOf(controller.get()).getLastShownDialogId() == 2));
      assertEquals(Arrays.asList("Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app."), TrackInfoTest.info(ShadowDialog.getLatestDialog()));
   }

   @Test
   public void progressDialogWithNoTrackLeftSaysItCannotGetTrackInfo() {
      // As the phone prepares it again after a recreation in which the lookup had already ended.
      open("PLAYLIST_SAVED").showDialog(3);
      // Waits at most 200 ms for the toast.
      host.settle(200, () -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void shuffleAndRepeatButtonsSayTheNewModeShowItAndKeepIt() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
      ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
      // The shuffle indicator shows the accent colour, applied SRC_IN, while shuffle is off.
      PorterDuffColorFilter off = new PorterDuffColorFilter(
              screen.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
      assertEquals(off, shuffle.getColorFilter());

      shuffle.performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertNotEquals(off, shuffle.getColorFilter());

      // The first repeat click selects repeat one, and the icon changes to match.
      repeat.performClick();
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
      assertEquals(R.drawable.ic_repeat_one_black_24dp,
              shadowOf(repeat.getDrawable()).getCreatedFromResId());
      // The second repeat click moves on to repeating all tracks.
      repeat.performClick();
      assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

      // Both modes are saved under the AudioActivity preferences, so they persist.
      assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"), Arrays.asList(
              app.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0).getString("PLAYLIST_MODE", null),
              app.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0).getString("REPEAT_MODE", null)));
   }

   @Test
   public void aLiveStreamIsRefusedAsAnAlarm() {
      open("PLAYLIST_SAVED");
      // The phone's part: its storage, and the storage permission the user gave.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      host.grantStorage();

      // Alarm item on the live-stream row.
      host.selectInContextMenu(controller.get(), 3, 2);

      assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
      // No service is started for the refused sound.
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void contextMenuShareSendsTheTracksTitleAndUrl() {
      Audio361876 screen = open("PLAYLIST_SAVED");
      // Share item on the bell row.
      host.selectInContextMenu(controller.get(), 4, 1);

      Intent share = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              share.getStringExtra(Intent.EXTRA_TEXT));
   }

   /**
    * Taps a row, checks the play the screen sends for it, and waits until its track plays.
    */
   private Audio361876 tapRow(int index, String title) {
      Audio361876 screen = controller.get();
      host.row(screen, index).performClick();
      // Peeked, not taken, so the service intent stays queued for the host to deliver.
      Intent play = shadowOf(app).peekNextStartedService();
      assertEquals("com.ralreria.Cita.audio.action.PLAY " + index, play.getAction() + " " +
              play.getIntExtra("com.ralreria.Cita.extra.TRACK_INDEX", -1));
      // Blocks until the service plays the given title.
      assertTrue(host.playing(title));
      return screen;
   }

   @Test
   public void tappingARowPlaysItShowsPauseTimesAndMovingSeekBarAndMarksTheRow() {
      open("PLAYLIST_SAVED");
      Audio361876 screen = tapRow(1, "Bell");

      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
      assertTrue(host.list(screen).getChildAt(1).isActivated());
      assertEquals("Bell", host.text(screen, R.id.track_title));
      // The bell's 6000 ms length is shown as minutes and seconds.
      assertEquals("0:06", host.text(screen, R.id.time_total));
      // Advancing the main looper 2500 ms moves the current time and puts the seek bar past 1000
      // ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
      assertNotEquals("0:00", host.text(screen, R.id.time_current));
      assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
   }

   @Test
   public void controlBarPausesPlaysStepsAndSeeksTheExpandedListInTheService() {
      open("PLAYLIST_SAVED");
      Audio361876 screen = tapRow(0, "Chime");

      host.click(screen, R.id.pause);
      assertTrue(host.settle(1000, service::isPaused));
      // While paused the current time is hidden.
      assertTrue(host.settle(1000, () -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE));
      int pausedAt = service.getPosition();
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
      // Play resumes from the paused position rather than restarting.
      assertTrue(service.getPosition() >= pausedAt);
      host.click(screen, R.id.next);
      assertTrue(host.playing("Bell"));
      host.click(screen, R.id.prev);
      assertTrue(host.playing("Chime"));

      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // Acts as a user drag to 3000 ms; the service seeks there and the label reads "0:03".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      assertTrue(host.settle(500, () -> service.getPosition() >= 3000));
      assertEquals("0:03", host.text(screen, R.id.time_current));
   }

   @Test
   public void controlBarStepsTheScreensOwnListWhileAnotherIsInTheService() {
      Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other").addTracks(new String[] {
              Radio.BASE + "/audio/bell.mp3"}, new String[] {"Other bell"}, new String[] {""},
              new String[] {"URL"}).build();
      // Another playlist is put in the service before the screen opens.
      service.setPlaylist(other);
      Audio361876 screen = open("PLAYLIST_SAVED");

      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      // Next and prev only move the marked row in the screen's own list; the service still holds
      // the other playlist.
      assertTrue(host.list(screen).getChildAt(1).isActivated());
      host.click(screen, R.id.prev);
      assertTrue(host.list(screen).getChildAt(0).isActivated());
      assertSame(other, service.getPlaylist());
      host.click(screen, R.id.play);
      // Play then plays Chime from the screen's list.
      assertTrue(host.playing("Chime"));
   }

   @Test
   public void optionsStopStopsThePlayingTrack() {
      open("PLAYLIST_SAVED");
      Audio361876 screen = tapRow(0, "Chime");

      shadowOf(screen).clickMenuItem(R.id.stop);
      assertTrue(host.settle(1000, () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
      // After stop the title is empty and the play button is back.
      assertEquals("", host.text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void optionsShareSendsTheServicesTitleAndUrl() {
      open("PLAYLIST_SAVED");
      Audio361876 screen = tapRow(1, "Bell");

      // The options share reads the playing track from the service, giving the same text as the
      // row share.
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void theNotificationReopensThisScreenOnTheTrackItPlays() throws Exception {
      open("PLAYLIST_SAVED");
      tapRow(1, "Bell");
      close();

      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // Sent after the screen is closed; the notification still points at this screen.
      shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
      Intent reopen = shadowOf(app).getNextStartedActivity();
      assertEquals(Audio361876.class.getName(), reopen.getComponent().getClassName());
      // Built from the notification's intent, so the screen opens on the track it carries.
      controller = Robolectric.buildActivity(Audio361876.class, reopen).setup();
      assertTrue(host.settle(5000, () -> heard.contains("PLAYLIST_SAVED")));
      // The bell's row is marked and the bell is still playing.
      assertTrue(host.list(controller.get()).getChildAt(1).isActivated());
      assertTrue(host.playing("Bell"));
   }

   /**
    * Opens the screen on a phone with its storage mounted, where the user let the app change
    * system settings.
    */
   private Audio361876 openAllowedToSetSounds() {
      // Also mounts storage, as the helper's doc says.
      host.allowSettingSounds();
      return open("PLAYLIST_SAVED");
   }

   /**
    * Waits for the service to set the sound: the default of the type is then the chime's copy in
    * the shared folder of that kind of sound, listed in MediaStore as that kind.
    */
   private void assertChimeIsDefault(int type, String directory, String kind) throws IOException {
      // Polls up to 5 s until the default of that type is set.
      assertTrue(host.settle(5000, () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
      RingtoneTest.assertDefaultIsChimeCopy(app, type, directory, kind);
   }

   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws IOException {
      openAllowedToSetSounds();
      // Storage is granted before the first item, so no permission request interrupts the three
      // sets.
      host.grantStorage();

      host.selectInContextMenu(controller.get(), 1, 0);
      assertChimeIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
              MediaStore.Audio.Media.IS_RINGTONE);
      host.selectInContextMenu(controller.get(), 2, 0);
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
      host.selectInContextMenu(controller.get(), 3, 0);
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksForStorageAndTheGrantSetsTheSound() throws IOException {
      Audio361876 screen = openAllowedToSetSounds();
      // Without the storage grant, choosing the notification sound asks for write access first.
      host.selectInContextMenu(controller.get(), 2, 0);

      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      // The request code 2 matches the notification item, and only write storage is asked for.
      assertEquals(2, request.requestCode);
      assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      // Granting through the screen's result carries the pending set through to the end.
      host.grantStorage(screen, request.requestCode);
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
   }

   @Test
   public void assetTrackInfoShowsItsTags() {
      open("PLAYLIST_SAVED");
      // The asset shows the tags registered for chime.mp3 in setUp.
      assertEquals(Arrays.asList("Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app."), TrackInfoTest.info(trackInfo(0)));
   }
}
