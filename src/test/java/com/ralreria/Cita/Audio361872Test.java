/*
 * Robolectric tests that drive the Audio361872 screen through its list rows, control bar, options
 * menu, per-track menu and playlist manager service. They check what comes back: toasts, shared
 * preferences, started intents, dialogs and the AudioService's state. Most tests launch the screen
 * through the shared Host helper. Tests that need playback call player first, which starts the
 * local radio server, tells the shadow media player about the two playable tracks, and returns the
 * service. In every test, rows 0, 1 and 2 are Chime, Bell and the live stream. Work that finishes
 * later is awaited with host.settle, which takes a deadline in milliseconds and a condition.
 */
package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio361872Test {
   /**
    * The manager reads and writes this name in the app's private storage, and getFileStreamPath
    * resolves it for the saved-file checks.
    */
   private static final String PLAYLIST_FILE = "Audio361872_playlist.json";
   /**
    * The rebuilt file's "id" field must equal this key, and the saved-file test builds its own
    * one-track playlist under it.
    */
   private static final String PLAYLIST_KEY = "Audio361872/playlist_828772_633959_361872";
   /**
    * The trailing dot lets suffixes such as "action.CANCEL" be appended. MANAGER.substring(0,
    * MANAGER.length() - 1) drops the dot and gives the preferences name
    * "com.ralreria.Cita.Audio361872.PlaylistManager", where STATUS is written.
    */
   private static final String MANAGER = "com.ralreria.Cita.Audio361872.PlaylistManager.";
   /**
    * This prefix for extra keys has no screen number in it, so it is not MANAGER with "extra."
    * appended.
    */
   private static final String EXTRA = "com.ralreria.Cita.PlaylistManager.extra.";
   /**
    * Bell's URL on the local radio server. The player knows it as a 6000 ms track, and it follows
    * "Listening to Bell " in shared text.
    */
   private static final String BELL = Radio.BASE + "/audio/bell.mp3";

   /**
    * JUnit creates a new instance for each test method, so each test gets its own Host over the
    * Robolectric application.
    */
   private final Host host = new Host(RuntimeEnvironment.getApplication());

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      assertEquals("Audio 361872", screen.getSupportActionBar().getTitle().toString());
      assertEquals(Arrays.asList(
              screen.getResources().getStringArray(R.array.Audio361872_track_titles)), host.rows(screen));
   }

   @Test
   public void shuffleButtonTurnsShuffleOnAndOffWithAToastAndKeepsTheMode() {
      Audio361872 screen = host.launch(Audio361872.class).get();
      // Both modes are kept in the preferences file named for AudioActivity, not for this screen,
      // under the keys PLAYLIST_MODE and REPEAT_MODE.
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);

      screen.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

      // A second click turns shuffle back off and stores SEQUENTIAL, not a cleared value.
      screen.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
   }

   @Test
   public void repeatButtonGoesFromOffToOneTrackToAllTracksAndBackToOff() {
      Audio361872 screen = host.launch(Audio361872.class).get();
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);
      ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);

      repeat.performClick();
      assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
      assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
      // Only the ONE_TRACK step checks the icon: the button shows the repeat-one drawable.
      assertEquals(R.drawable.ic_repeat_one_black_24dp,
              shadowOf(repeat.getDrawable()).getCreatedFromResId());
      repeat.performClick();
      assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
      assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
      // The third click wraps the cycle OFF, ONE_TRACK, ALL_TRACKS back to OFF.
      repeat.performClick();
      assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
      assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
   }

   /**
    * The listeners line gives the current and the unique listeners that the stream's server
    * counts; two connections from this machine are two listeners but one unique listener.
    */
   @Test
   public void liveStreamInfoShowsItsCurrentAndUniqueListeners() throws Exception {
      // Radio.start brings up the local server that serves both /live and the statistics page read
      // below.
      Radio.start();
      List<InputStream> listeners = new ArrayList<>();
      // The try/finally keeps both connections open while the statistics are read and the dialog
      // is built, and closes them even when an assertion fails.
      try {
         for (int i = 0; i < 2; i++) {
            InputStream in = new URL(Radio.BASE + "/live").openStream();
            // Reading one byte makes each connection actually receive stream data before the
            // statistics are fetched.
            in.read();
            listeners.add(in);
         }
         // Every HTML tag is stripped from the statistics page, and the rest is split on commas.
         // The expected text takes field 0 as current listeners, field 2 as peak and field 4 as
         // unique. With two current and one unique listener, the line reads "Listeners: 2 (1
         // unique)".
         String[] stats = Radio.page(Radio.BASE + "/live/7.html").replaceAll("<[^>]*>", "").split(",");
         // This checks the premise first: if fields 0 and 4 were equal, the dialog text could not
         // show that each field lands in its own place.
         assertNotEquals(stats[0], stats[4]);
         Audio361872 screen = host.launch(Audio361872.class).get();

         // Row 2 is the live stream.
         Dialog info = showTrackInfo(screen, 2);

         assertEquals("Cita Live\n\nEvening Tones", host.text(info, R.id.title_text));
         // Only the status word, the maximum of 32 and the 32 kbps bitrate are fixed. The listener
         // numbers come from the page read above.
         assertEquals(String.join("\n", "Online",
                 "Listeners: " + stats[0] + " (" + stats[4] + " unique)",
                 "Peak listeners: " + stats[2], "Max listeners: 32", "Bitrate: 32 kbps"),
                 host.text(info, R.id.shoutcast_text));
      } finally {
         for (InputStream in : listeners) {
            in.close();
         }
      }
   }

   @Test
   public void urlFileInfoShowsTheFilesTags() {
      // The tags that the metadata lookup returns for BELL are registered before the screen opens.
      host.tags(BELL, "Bell", "Cita Sounds", "Big Bells", "2023");
      Audio361872 screen = host.launch(Audio361872.class).get();

      Dialog info = showTrackInfo(screen, 1);

      assertEquals("Bell", host.text(info, R.id.title_text));
      assertEquals("Cita Sounds", host.text(info, R.id.artist_text));
      assertEquals("Big Bells", host.text(info, R.id.album_text));
      assertEquals("2023", host.text(info, R.id.year_text));
      // The description comes from the screen's description array, not from the tags registered
      // above.
      assertEquals("A bell sound fetched from the server.", host.text(info, R.id.description_text));
   }

   /**
    * The progress dialog shown with no track to look up, as after a restore, ends in a toast.
    */
   @Test
   public void trackInfoWithNoTrackPendingEndsInAToast() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      // Dialog id 3 is the progress dialog. Shown directly like this, it has no lookup behind it.
      screen.showDialog(3);
      // The settle result is ignored here; the assertion below reports a missing toast by its own
      // message.
      host.settle(500, () -> ShadowToast.getTextOfLatestToast() != null);

      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
   }

   /**
    * A playlist file that is not there is rebuilt from the screen's arrays by its manager, saved
    * under the playlist's own key, and a screen opened later lists the tracks again.
    */
   @Test
   public void missingPlaylistFileIsRebuiltSavedAndListedOnTheNextOpen() throws Exception {
      Audio361872 screen = host.launch(Audio361872.class).get();

      // In this test's fresh storage the named file does not exist, so the manager has to build
      // the list from the screen's resource arrays.
      screen.startService(Audio361872_PlaylistManager.buildLoadIntent(screen, PLAYLIST_FILE));
      // SAVED is the status the manager reaches after building and writing the list, so polling
      // for it up to 5000 ms waits for the whole job.
      assertTrue(host.settle(5000,
              () -> Audio361872_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));

      JSONObject saved = new JSONObject(new String(Files.readAllBytes(
              screen.getFileStreamPath(PLAYLIST_FILE).toPath()), StandardCharsets.UTF_8));
      assertEquals(PLAYLIST_KEY, saved.getString("id"));
      // Three tracks, one for each row of the screen's arrays.
      assertEquals(3, saved.getJSONArray("tracks").length());
      assertEquals(3, host.rows(screen).size());
      // A second screen opened afterwards reads the manager's list and also shows three rows.
      assertEquals(3, host.rows(host.launch(Audio361872.class).get()).size());
   }

   @Test
   public void savedPlaylistFileIsLoadedIntoTheOpenScreen() {
      // The manager's current playlist becomes a one-track list titled "Saved bell". The SAVE
      // action below writes it to PLAYLIST_FILE before any screen exists.
      Audio361872_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_KEY, "Saved")
              .addTracks(new String[] {BELL},
                      new String[] {"Saved bell"}, new String[] {""}, new String[] {"URL"}).build());
      // The action and extra names are written out in full here. They equal MANAGER +
      // "action.SAVE" and EXTRA + "FILENAME".
      RuntimeEnvironment.getApplication().startService(new Intent(
              "com.ralreria.Cita.Audio361872.PlaylistManager.action.SAVE", null,
              RuntimeEnvironment.getApplication(), Audio361872_PlaylistManager.class)
              .putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
      Audio361872 screen = host.launch(Audio361872.class).get();

      screen.startService(Audio361872_PlaylistManager.buildLoadIntent(screen, PLAYLIST_FILE));

      // The rows must become exactly the saved list. This shows the load replaced the three-row
      // list that comes from the arrays.
      assertTrue(host.settle(5000, () -> host.rows(screen).equals(Arrays.asList("Saved bell"))));
   }

   @Test
   public void shareFromTheTrackMenuAndFromTheOptionsMenu() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      // Sharing from row 1's menu sends Bell's title and URL even though nothing is playing.
      host.chooseFromTrackMenu(screen, 1, "Share");
      Intent sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("Listening to Bell " + BELL,
              sent.getStringExtra(Intent.EXTRA_TEXT));

      // With no current track the text names the app.
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Cita",
              shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   /**
    * Without the write-settings grant the screen asks for it first; back from the settings screen
    * with it, a live stream is refused as the ringtone.
    */
   @Test
   public void liveStreamIsRefusedAsRingtoneAfterTheWriteSettingsRequest() {
      // MODE_ERRORED denies the write-settings app op, so choosing a sound makes the screen ask
      // for that grant first.
      host.writeSettings(AppOpsManager.MODE_ERRORED);
      // Storage is granted and mounted, so the write-settings step is the only thing between the
      // menu choice and the refusal.
      host.grantStorage();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Audio361872 screen = host.launch(Audio361872.class).get();

      // Row 2 is the live stream. The dialog that follows explains the request, and its positive
      // button leads to the settings screen.
      host.chooseFromTrackMenu(screen, 2, "Set as ringtone");
      ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
              .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // peekNextStartedActivityForResult leaves the intent queued, so the get on the next line
      // still returns it.
      host.settle(500, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The data URI names the app's own package.
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());
      // The grant is switched to allowed before the result is delivered, so the screen finds it in
      // place when it comes back.
      host.writeSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

      assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void tappingARowPlaysItsTrackWithTitleTimesAndMovingSeekBar() throws Exception {
      // player() must run before the launch so the shadow media player knows both data sources
      // when a row is tapped.
      player();
      Audio361872 screen = host.launch(Audio361872.class).get();

      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      assertEquals("Bell", host.text(screen, R.id.track_title));
      // Bell's 6000 ms length formats as "0:06".
      assertEquals("0:06", host.text(screen, R.id.time_total));
      // Time moves on 2500 ms. The seek bar counts milliseconds (2000 shows as "0:02" in the next
      // test), so at least 1000 must be on it.
      host.elapse(2500);
      assertNotEquals("0:00", host.text(screen, R.id.time_current));
      assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
   }

   /**
    * Paused, the elapsed time blinks; a seek while paused comes back from the service as the
    * seek bar's position; play resumes there.
    */
   @Test
   public void controlBarPausesSeeksPlaysAndStepsThePlayingList() throws Exception {
      // The service is kept so the test can read its pause state and position.
      AudioService service = player();
      Audio361872 screen = host.launch(Audio361872.class).get();
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));

      host.click(screen, R.id.pause);
      assertTrue(host.settle(1000, service::isPaused));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      // While paused, the elapsed time blinks, so the test waits up to 1000 ms for an invisible
      // phase.
      assertTrue(host.settle(1000,
              () -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE));
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // fromUser is true, so the change counts as the user's seek. The bar's progress then comes
      // back from the service as 2000, which formats as "0:02".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
      assertTrue(host.settle(500, () -> seekBar.getProgress() == 2000));
      assertEquals("0:02", host.text(screen, R.id.time_current));
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
      // Play resumes from the seek point, so the position is at least 2000 ms.
      assertTrue(service.getPosition() >= 2000);

      // From Chime on row 0, next plays Bell on row 1, and prev goes back to Chime.
      host.click(screen, R.id.next);
      assertTrue(host.playing("Bell"));
      host.click(screen, R.id.prev);
      assertTrue(host.playing("Chime"));
   }

   @Test
   public void whileAnotherPlaylistPlaysPrevAndNextStepOnlyTheScreensList() throws Exception {
      AudioService service = player();
      // Before the screen opens, the service is already playing "Other bell" from another screen's
      // one-track list.
      playAnotherPlaylist(service);
      Audio361872 screen = host.launch(Audio361872.class).get();

      // Two nexts leave row 1 activated and one prev moves back to row 0. Meanwhile the service
      // keeps playing the other list's track, so these buttons only move the screen's selection.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      assertTrue(host.row(screen, 1).isActivated());
      host.click(screen, R.id.prev);
      assertTrue(host.row(screen, 0).isActivated());
      assertTrue(host.playing("Other bell"));
      // The seek bar is disabled because the playing track does not belong to this screen's list.
      assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

      // Play starts the activated row, row 0 (Chime), in place of the other list.
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
   }

   /**
    * The manager's status says it is at work, as when the app was closed during an expand: the
    * screen waits for its broadcast with no playlist.
    */
   @Test
   public void prevAndNextWithNoPlaylistToastIt() {
      // STATUS EXPANDING in the manager's preferences makes the screen open with no playlist and
      // wait for the manager's broadcast.
      RuntimeEnvironment.getApplication().getSharedPreferences(
              MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
              .putString("STATUS", "EXPANDING").commit();
      Audio361872 screen = host.launch(Audio361872.class).get();

      host.click(screen, R.id.prev);
      assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
      // The reset makes sure the second assertion cannot pass on the toast left by prev.
      ShadowToast.reset();
      host.click(screen, R.id.next);
      assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void autoPlayTrackOfTheLaunchIntentPlaysThatTrack() throws Exception {
      player();
      Application app = RuntimeEnvironment.getApplication();

      // The screen is built with an explicit intent because it needs the AutoPlayTrack extra; 1
      // selects Bell.
      Audio361872 screen = Robolectric.buildActivity(Audio361872.class,
              new Intent(app, Audio361872.class).putExtra("AutoPlayTrack", 1)).setup().get();

      assertTrue(host.playing("Bell"));
      assertTrue(host.row(screen, 1).isActivated());
   }

   /**
    * Opened while its manager is at work, the screen gets its list from the manager's broadcast;
    * the launch's track then plays only when nothing plays.
    */
   @Test
   public void autoPlayTrackThatWaitsForTheManagersListPlaysOnlyWhenNothingPlays() throws Exception {
      AudioService service = player();
      playAnotherPlaylist(service);

      // On the first open another list is playing, so track 1 does not start and "Other bell" goes
      // on.
      openWhileTheManagerLoads(1);
      assertEquals("Other bell", service.getCurrentItem().title);
      // The stop action ends playback, so the second open finds nothing playing.
      RuntimeEnvironment.getApplication().startService(new Intent(service.getStopAction(), null,
              RuntimeEnvironment.getApplication(), AudioService.class));
      // On the second open, track 1 (Bell) starts once the manager has delivered the list.
      openWhileTheManagerLoads(1);
      assertTrue(host.playing("Bell"));
   }

   @Test
   public void optionsShareThePlayingTrackAndStopIt() throws Exception {
      AudioService service = player();
      Audio361872 screen = host.launch(Audio361872.class).get();
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));

      // While Bell plays, the options share names it together with its URL, unlike the plain app
      // text shown when nothing is current.
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Bell " + BELL,
              shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

      // After stop, the service must reach Stopped within 1000 ms, the title must clear and play
      // must show again.
      shadowOf(screen).clickMenuItem(R.id.stop);
      assertTrue(host.settle(1000,
              () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
      assertEquals("", host.text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void aTrackThePlayerCannotOpenShowsTheServicesError() throws Exception {
      player();
      // The shadow media player will throw IOException when asked to open BELL, even though
      // player() registered BELL as playable.
      ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("unreachable"));
      Audio361872 screen = host.launch(Audio361872.class).get();

      host.tapRow(screen, 1);

      // The error text takes the title's place: "Unable to play " followed by the track's title.
      assertTrue(host.settle(1000, () -> host.text(screen, R.id.track_title).equals("Unable to play Bell")));
   }

   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws Exception {
      // Both grants are in place up front, so each menu choice goes straight to the ringtone
      // service with no dialog or request.
      host.allowSettingSounds();
      host.grantStorage();
      Audio361872 screen = host.launch(Audio361872.class).get();

      // The three choices run in turn on row 0, and each waits for its own default before the next
      // one starts.
      host.chooseFromTrackMenu(screen, 0, "Set as ringtone");
      assertChimeIsDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
              MediaStore.Audio.Media.IS_RINGTONE);
      host.chooseFromTrackMenu(screen, 0, "Set as notification sound");
      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
      host.chooseFromTrackMenu(screen, 0, "Set as alarm");
      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksForStorageAndTheGrantSetsTheNotificationSound() throws Exception {
      host.allowSettingSounds();
      // Storage is not granted, so the menu choice ends in a permission request instead of
      // reaching the service.
      Audio361872 screen = host.launch(Audio361872.class).get();

      host.chooseFromTrackMenu(screen, 0, "Set as notification sound");
      // Request code 2 is the notification sound's.
      grantStorage(screen, 2);

      assertChimeIsDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
   }

   @Test
   public void explainsWhyItAsksForStorageThenTheGrantSetsTheAlarm() throws Exception {
      host.allowSettingSounds();
      // With shouldShowRequestPermissionRationale set, the screen shows its explanation dialog
      // before it requests storage.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
              .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
      Audio361872 screen = host.launch(Audio361872.class).get();

      host.chooseFromTrackMenu(screen, 0, "Set as alarm");
      Dialog why = ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.file_save_permission_request),
              host.text(why, android.R.id.message));
      ((android.support.v7.app.AlertDialog) why).getButton(DialogInterface.BUTTON_POSITIVE)
              .performClick();
      // Idling the main looper lets the request raised by the positive click run before
      // grantStorage reads it.
      shadowOf(Looper.getMainLooper()).idle();
      // Request code 3 is the alarm's.
      grantStorage(screen, 3);

      assertChimeIsDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void assetInfoShowsTheChimesTags() throws Exception {
      // The phone's part: the tags it reads from the asset.
      host.assetTags("chime.mp3", "Chime", "Cita Sounds", "Little Bells", "2024");
      Audio361872 screen = host.launch(Audio361872.class).get();

      // Row 0 is the Chime asset.
      Dialog info = showTrackInfo(screen, 0);

      assertEquals("Chime", host.text(info, R.id.title_text));
      assertEquals("Cita Sounds", host.text(info, R.id.artist_text));
      assertEquals("Little Bells", host.text(info, R.id.album_text));
      assertEquals("2024", host.text(info, R.id.year_text));
      assertEquals("A short chime stored in the app.", host.text(info, R.id.description_text));
   }

   @Test
   public void anExpandAfterACancelReportsCancelledExpandingAlone() {
      Application app = RuntimeEnvironment.getApplication();
      // Broadcasts under the MANAGER prefix are recorded from before any command, so the list
      // holds every broadcast the two commands cause.
      List<String> heard = host.playlistManagerBroadcasts(MANAGER);
      // The manager gets an empty current playlist under the screen's key before the commands
      // arrive.
      Audio361872_PlaylistManager.setCurrentPlaylist(
              new Playlist.PlaylistBuilder(PLAYLIST_KEY, "Audio 361872").build());
      Audio361872_PlaylistManager manager = host.service(Audio361872_PlaylistManager.class);

      // The CANCEL comes on the main thread while the EXPAND waits for the worker.
      manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, app,
              Audio361872_PlaylistManager.class), 0, 1);
      // Calling onHandleIntent directly runs the EXPAND on the test thread, after the cancel. It
      // carries the four resource arrays that describe the tracks.
      manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND")
              .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio361872_track_files)
              .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio361872_track_titles)
              .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio361872_track_descriptions)
              .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio361872_track_types));

      // The condition never holds, so this only gives queued broadcasts time to be delivered.
      host.settle(300, () -> false);
      // The only broadcast is the CANCELLED_EXPANDING error; nothing reports an expanded or saved
      // list.
      assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), heard);
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361872_PlaylistManager.getStatus(app));
   }

   /**
    * The phone's media player knows the tracks: Chime (asset, 4 s) and Bell (URL, 6 s).
    */
   private AudioService player() throws Exception {
      Radio.start();
      // Chime is an asset of 4000 ms and Bell a 6000 ms URL. Radio.start runs first because BELL
      // is served from it.
      host.playableAsset("chime.mp3", 4000);
      host.playable(BELL, 6000);
      return host.service(AudioService.class);
   }

   private void playAnotherPlaylist(AudioService service) {
      service.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist", "Other")
              .addTracks(new String[] {BELL}, new String[] {"Other bell"}, new String[] {""},
                      new String[] {"URL"}).build());
      // The play action is sent through the application, not a screen, and starts the other list's
      // only track.
      RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null,
              RuntimeEnvironment.getApplication(), AudioService.class));
      assertTrue(host.playing("Other bell"));
   }

   /**
    * Opens the screen with a track to play while its manager's status says it is loading, then
    * lets the manager load the list, which it builds and saves when there is no file yet.
    */
   private void openWhileTheManagerLoads(int track) {
      Application app = RuntimeEnvironment.getApplication();
      // STATUS LOADING makes the screen wait for the manager's broadcast instead of filling its
      // rows by itself.
      app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
              .putString("STATUS", "LOADING").commit();
      Audio361872 screen = Robolectric.buildActivity(Audio361872.class,
              new Intent(app, Audio361872.class).putExtra("AutoPlayTrack", track)).setup().get();
      host.settle(200, () -> false);
      // After 200 ms the screen still has no rows, which shows it is waiting.
      assertEquals(0, host.rows(screen).size());
      screen.startService(Audio361872_PlaylistManager.buildLoadIntent(screen, PLAYLIST_FILE));
      // Three rows appear once the manager's broadcast arrives. The 300 ms that follows lets the
      // auto-play decision run before the caller checks what is playing.
      assertTrue(host.settle(5000, () -> host.rows(screen).size() == 3));
      host.settle(300, () -> false);
   }

   /**
    * The storage request the screen made, with the sound type as its code, and the user's yes.
    */
   private void grantStorage(Audio361872 screen, int requestCode) {
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      // The request code must match the sound type the menu chose before the grant is given for
      // it.
      assertEquals(requestCode, request.requestCode);
      assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
              Arrays.asList(request.requestedPermissions));
      host.grantStorage(screen, requestCode);
   }

   /**
    * Lets the ringtone service run: the default sound of the type is then the chime's copy in
    * the shared folder, listed in MediaStore as that kind of sound.
    */
   private void assertChimeIsDefault(int type, String directory, String kind) throws IOException {
      Application app = RuntimeEnvironment.getApplication();
      // This waits up to 5000 ms for the default of that type to be set. RingtoneTest then checks
      // that the default is the chime's copy with its MediaStore flag.
      assertTrue(host.settle(5000,
              () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
      RingtoneTest.assertDefaultIsChimeCopy(app, type, directory, kind);
   }

   private Dialog showTrackInfo(Audio361872 screen, int row) {
      host.chooseFromTrackMenu(screen, row, "Track info");
      // The progress dialog appears first. The wait ends only when the latest dialog has a
      // shoutcast_text view, which the info dialog holds.
      assertTrue(host.settle(5000,
              () -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
      return ShadowDialog.getLatestDialog();
   }
}
