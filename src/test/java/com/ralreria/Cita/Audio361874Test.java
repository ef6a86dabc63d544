/*
 * Each test starts from the same state, set up by openScreen. That state is a fresh Host, three
 * sources the shadow media player can play, and the Audio361874 screen already launched. Tests act
 * through row taps, control-bar clicks, options items and selectInContextMenu, then read back
 * toasts, preferences, started intents, dialogs and the AudioService returned by service(). In
 * selectInContextMenu, the second number picks the item and the third the row. As used here, items
 * 1, 2 and 3 set the ringtone, notification sound and alarm, item 4 shares and item 6 shows track
 * info. Rows 0, 1 and 2 are Chime, Bell and the live stream.
 */
package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361874 as its own code runs it: its list, its buttons and menus, its track info through
 * its helper files Audio361874Track*, and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361874Test {
   /**
    * Prefix for the manager's actions and broadcasts; "action.CANCEL" and "action.EXPAND" are
    * appended to it.
    */
   private static final String MANAGER = "com.ralreria.Cita.Audio361874.PlaylistManager.";
   private Host host;
   private Audio361874 screen;

   @Before
   public void openScreen() throws IOException {
      // The phone's media player knows the tracks: Chime (asset, 4 s), Bell (URL, 6 s), Other bell
      // (another list's track, 6 s).
      host = new Host(RuntimeEnvironment.getApplication());
      // Chime plays for 4000 ms, Bell for 6000 ms, and episode1 for 6000 ms as the other list's
      // "Other bell".
      host.playableAsset("chime.mp3", 4000);
      host.playable(Radio.BASE + "/audio/bell.mp3", 6000);
      host.playable(Radio.BASE + "/audio/episode1.mp3", 6000);
      screen = host.launch(Audio361874.class).get();
   }

   /**
    * This reads the AudioItem behind a row from the list's PlaylistAdapter. Tests change its uri
    * in place to steer the next lookup.
    */
   private AudioItem track(int index) {
      return (AudioItem) ((PlaylistAdapter) host.list(screen).getAdapter()).getItem(index);
   }

   private AudioService service() {
      return host.service(AudioService.class);
   }

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() {
      assertEquals("Audio 361874", screen.getSupportActionBar().getTitle().toString());
      RecyclerView list = host.list(screen);
      String[] titles = screen.getResources().getStringArray(R.array.Audio361874_track_titles);
      // Every title has a laid-out row, compared by position, so both order and count are checked.
      assertEquals(titles.length, list.getChildCount());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
      }
   }

   @Test
   public void shuffleAndRepeatButtonsSayAndKeepTheMode() {
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);
      screen.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
      // Shuffle reaches the service as well as the preferences.
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

      ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
      // Each pair is the toast and the mode name after one more click, starting from OFF.
      String[][] steps = {{"Repeating the current track", "ONE_TRACK"},
              {"Repeating all tracks", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
      // Only ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon.
      int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
              R.drawable.ic_repeat_black_24dp};
      for (int i = 0; i < steps.length; i++) {
         repeat.performClick();
         assertEquals(steps[i][0], ShadowToast.getTextOfLatestToast());
         assertEquals(steps[i][1], prefs.getString("REPEAT_MODE", null));
         // The name of the service's repeat mode must match the string kept in the preferences.
         assertEquals(steps[i][1], service().getRepeatMode().name());
         assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
      }
   }

   @Test
   public void sharesATrackFromItsMenuAndTheScreenFromTheOptionsMenu() {
      // Item 4 on row 1 shares Bell.
      host.selectInContextMenu(screen, 4, 1);
      Intent sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("text/plain", sent.getType());
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              sent.getStringExtra(Intent.EXTRA_TEXT));

      // No track is current yet, so the screen shares the app's own text.
      shadowOf(screen).clickMenuItem(R.id.share);
      sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("Listening to Cita",
              sent.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void tappingARowPlaysItWithTitleTimesAndAMovingSeekBar() {
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      assertTrue(seekBar.isEnabled());
      assertEquals("Bell", host.text(screen, R.id.track_title));
      assertEquals("0:06", host.text(screen, R.id.time_total));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
      // The main looper runs 2500 ms ahead, so the periodic progress updates fire.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
      assertTrue(seekBar.getProgress() >= 1000);
      assertNotEquals("0:00", host.text(screen, R.id.time_current));
   }

   @Test
   public void controlBarPausesPlaysStepsAndSeeksThisList() {
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));
      host.click(screen, R.id.pause);
      assertTrue(host.settle(1000, service()::isPaused));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      assertTrue(host.settle(1000, () -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE));
      // Resuming must not go back before the position the service reported while paused.
      int pausedAt = service().getPosition();
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
      assertTrue(service().getPosition() >= pausedAt);

      host.click(screen, R.id.next);
      assertTrue(host.playing("Bell"));
      host.click(screen, R.id.prev);
      assertTrue(host.playing("Chime"));

      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // Back on Chime, a user seek to 3000 reaches the service and formats as "0:03".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      assertTrue(host.settle(500, () -> service().getPosition() >= 3000));
      assertEquals("0:03", host.text(screen, R.id.time_current));
   }

   @Test
   public void whileAnotherListPlaysTheBarStepsThisListAndSeeksNothing() {
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));
      // Another screen hands the service its own list and plays it.
      Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other")
              .addTracks(new String[] {Radio.BASE + "/audio/episode1.mp3"}, new String[] {"Other bell"},
                      new String[] {""}, new String[] {"URL"}).build();
      // The service gets another list, and the play intent with TRACK_INDEX 0 starts its only
      // track.
      service().setPlaylist(other);
      screen.startService(new Intent(service().getPlayAction(), null, screen, AudioService.class)
              .putExtra("com.ralreria.Cita.extra.TRACK_INDEX", 0));
      assertTrue(host.playing("Other bell"));

      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // While the other list plays, a user seek is not passed on: after 200 ms the position is
      // still under 1000 ms.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      host.settle(200, () -> false);
      assertTrue(service().getPosition() < 1000);

      // From row 0, next, next and prev leave row 1 activated. The service keeps the very same
      // playlist object and track.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      host.click(screen, R.id.prev);
      assertTrue(host.list(screen).getChildAt(1).isActivated());
      assertSame(other, service().getPlaylist());
      assertTrue(host.playing("Other bell"));

      // Play starts the activated row 1, Bell, from this screen's list.
      host.click(screen, R.id.play);
      assertTrue(host.playing("Bell"));
   }

   @Test
   public void optionsStopClearsTheTitleAndShowsPlay() {
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));
      shadowOf(screen).clickMenuItem(R.id.stop);
      // Stop must bring the service to Stopped within 1000 ms before the cleared title is checked.
      assertTrue(host.settle(1000, () -> service().getPlaybackState() == AudioService.PlaybackState.Stopped));
      assertEquals("", host.text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void optionsShareWhileATrackPlaysSharesItsTitleAndUrl() {
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   /** Records the ringtone service's broadcasts. */
   private List<String> ringtoneBroadcasts() {
      // Collects the ringtone service's broadcasts that end in the two names given.
      return host.broadcasts("com.ralreria.Cita.SetRingtoneService.", "RINGTONE_SET", "ERROR");
   }

   /**
    * Lets the service run: the default sound of the type is then the chime's copy in the shared
    * folder, listed in MediaStore as that kind of sound.
    */
   private void assertChimeIsDefault(List<String> seen, int type, String directory, String kind) throws IOException {
      // This waits up to 5000 ms for any broadcast, which must be exactly one RINGTONE_SET.
      // Clearing the list lets the next choice be checked on its own.
      host.settle(5000, () -> !seen.isEmpty());
      assertEquals(Arrays.asList("RINGTONE_SET"), seen);
      seen.clear();
      RingtoneTest.assertDefaultIsChimeCopy(screen, type, directory, kind);
   }

   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws IOException {
      // Both grants are given up front, so every choice goes straight to the ringtone service.
      host.allowSettingSounds();
      host.grantStorage();
      List<String> seen = ringtoneBroadcasts();
      // Items 1, 2 and 3 on row 0 set the chime as ringtone, notification sound and alarm, in that
      // order.
      host.selectInContextMenu(screen, 1, 0);
      assertChimeIsDefault(seen, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
              MediaStore.Audio.Media.IS_RINGTONE);
      host.selectInContextMenu(screen, 2, 0);
      assertChimeIsDefault(seen, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
              MediaStore.Audio.Media.IS_NOTIFICATION);
      host.selectInContextMenu(screen, 3, 0);
      assertChimeIsDefault(seen, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void asksToChangeSystemSettingsThenForStorageThenSetsTheAlarm() throws IOException {
      // With storage mounted and the write-settings op at MODE_DEFAULT, the screen first shows its
      // settings explanation.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      host.writeSettings(AppOpsManager.MODE_DEFAULT);
      List<String> seen = ringtoneBroadcasts();
      host.selectInContextMenu(screen, 3, 0);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.write_settings_permission_request),
              ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());
      // The settings screen uses request code 50, apart from the storage codes, which follow the
      // sound type.
      assertEquals(50, settings.requestCode);

      host.writeSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
      // Only after returning with the grant does the screen request storage, with the alarm's code
      // 3. No service has started yet.
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      assertEquals(3, request.requestCode);
      assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
      host.grantStorage(screen, 3);
      assertChimeIsDefault(seen, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
              MediaStore.Audio.Media.IS_ALARM);
   }

   @Test
   public void refusesALiveStreamAsAnAlarm() {
      // Both permissions are granted and storage is mounted, so only the live-stream check stops
      // the choice.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
              Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      host.selectInContextMenu(screen, 3, 2);
      assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
      // The refusal happens before any service is started.
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
   }

   /**
    * Picks "Track info" for a track, sees the progress dialog, and returns the info dialog.
    */
   private Dialog trackInfo(int track) {
      // Item 6 opens track info. A ProgressDialog shows first, and the info AlertDialog replaces
      // it within 10000 ms.
      host.selectInContextMenu(screen, 6, track);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertTrue(host.settle(10000, () -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) &&
              ShadowDialog.getLatestDialog().isShowing()));
      return ShadowDialog.getLatestDialog();
   }

   @Test
   public void trackInfoOfAUrlFileShowsItsTags() {
      host.tags(Radio.BASE + "/audio/bell.mp3", "Bell", "Cita Sounds", "Little Bells", "2023");
      // TrackInfoTest.info lists title, artist, album, year, statistics and description. A file
      // has no statistics, so that entry is null.
      assertEquals(Arrays.asList("Bell", "Cita Sounds", "Little Bells", "2023", null,
              "A bell sound fetched from the server."), TrackInfoTest.info(trackInfo(1)));
   }

   @Test
   public void trackInfoOfAnAssetShowsItsTags() throws IOException {
      host.assetTags("chime.mp3", "Chime", "Cita Sounds", "Little Bells", "2024");
      assertEquals(Arrays.asList("Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app."), TrackInfoTest.info(trackInfo(0)));
   }

   @Test
   public void progressDialogWithNothingPendingSaysItCannotGetTrackInfo() {
      // As the phone shows it again after a rotation in which the lookup had already ended.
      screen.showDialog(3);
      host.settle(200, () -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
      // The progress dialog with id 3 is removed, not merely hidden.
      assertNull(shadowOf(screen).getDialogById(3));
   }

   @Test
   public void trackInfoOfAMissingAssetShowsWhatTheListKnows() {
      // Pointing row 0 at an asset that does not exist leaves only the title and description that
      // come from the list.
      track(0).uri = "missing.mp3";
      assertEquals(Arrays.asList("Chime", null, null, null, null,
              "A short chime stored in the app."), TrackInfoTest.info(trackInfo(0)));
   }

   @Test
   public void trackInfoOfALiveStreamShowsTheServersStatistics() throws Exception {
      Radio.start();
      // The try-with-resources holds one listener open during the lookup, so the statistics show
      // one current and one unique listener.
      try (InputStream listener = new URL(Radio.BASE + "/live").openStream()) {
         listener.read();
         List<String> parts = TrackInfoTest.info(trackInfo(2));
         assertEquals("Cita Live\n\nEvening Tones", parts.get(0));
         // The peak value is not fixed, so only the start and the end are checked. The full text
         // is the failure message.
         assertTrue(parts.get(4), parts.get(4).startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: "));
         assertTrue(parts.get(4), parts.get(4).endsWith("\nMax listeners: 32\nBitrate: 32 kbps"));
      }
   }

   @Test
   public void streamWithoutStatisticsIsRememberedAndNotAskedAgain() throws Exception {
      Radio.start();
      AudioItem stream = track(2);
      // This URI yields no statistics, so the dialog shows only what the list knows.
      stream.uri = Radio.BASE + "/audio/live.mp3";
      List<String> expected = Arrays.asList("Cita Live", null, null, null, null,
              "The live stream of the local radio server.");
      Dialog dialog = trackInfo(2);
      assertEquals(expected, TrackInfoTest.info(dialog));
      // lastBadHtml records the URI whose statistics could not be read.
      assertEquals(stream.uri, screen.lastBadHtml);

      dialog.dismiss();
      // Asked again, the screen starts no metadataTask, yet within 1000 ms it shows a dialog with
      // the same parts.
      host.selectInContextMenu(screen, 6, 2);
      assertNull(screen.metadataTask);
      assertTrue(host.settle(1000, () -> ShadowDialog.getLatestDialog().isShowing()));
      assertEquals(expected, TrackInfoTest.info(ShadowDialog.getLatestDialog()));
   }

   @Test
   public void refreshExpandsTheListThroughItsManagerWhichSavesItAndLoadsItBack() {
      List<String> seen = host.playlistManagerBroadcasts(MANAGER);
      shadowOf(screen).clickMenuItem(R.id.refresh);
      assertTrue(host.settle(5000, () -> seen.contains("PLAYLIST_SAVED")));
      // The broadcasts come in this order, expanded then saved, and there are no others.
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
      assertEquals(PlaylistStatus.SAVED, Audio361874_PlaylistManager.readStatus(screen));
      assertEquals("Bell", ((TextView) host.list(screen).getChildAt(1).findViewById(R.id.title)).getText());

      // Loading the saved file fills the manager's shared playlist, which is checked below.
      screen.startService(Audio361874_PlaylistManager.createLoadIntent(screen, "Audio361874_playlist.json"));
      assertTrue(host.settle(5000, () -> seen.contains("PLAYLIST_LOADED")));
      Playlist loaded = Audio361874_PlaylistManager.getSharedPlaylist();
      assertEquals("Audio361874/playlist_828772_633959_361874", loaded.id);
      assertEquals(3, loaded.size());
      // Item 2, the live stream, is stored with its /live URL.
      assertEquals(Radio.BASE + "/live", loaded.getItem(2).uri);
   }

   @Test
   public void expandAfterACancelReportsOnlyTheCancel() {
      Context app = RuntimeEnvironment.getApplication();
      List<String> seen = host.playlistManagerBroadcasts(MANAGER);
      // The manager's shared playlist holds only the screen's id before the commands arrive.
      Audio361874_PlaylistManager.setSharedPlaylist(new Playlist("Audio361874/playlist_828772_633959_361874", null));
      // The service is created but not started, so the two commands below are delivered by direct
      // calls in a fixed order.
      Audio361874_PlaylistManager manager =
              Robolectric.buildService(Audio361874_PlaylistManager.class).create().get();
      // The CANCEL goes through onStartCommand first; the EXPAND then runs through onHandleIntent
      // on the test thread.
      manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
      Intent expand = new Intent(MANAGER + "action.EXPAND");
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361874_track_files);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361874_track_titles);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio361874_track_descriptions);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361874_track_types);
      manager.onHandleIntent(expand);
      // Idling the main looper delivers any queued broadcasts before the list is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), seen);
      // Here readStatus gets the service itself as its context, where other tests give it the
      // screen.
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361874_PlaylistManager.readStatus(manager));
   }
}
