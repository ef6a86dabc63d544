/*
 * Each test launches Audio361871 through the shared Host helper, against the one AudioService
 * instance Host returns. It drives the screen with clicks, menu choices, the shadowed main looper
 * and Host.settle polls. It then asserts on view text, service state, shared preferences, toasts,
 * started intents and local broadcasts. The @Before method gives the faked media player a duration
 * for each of the three tracks, so playback, time labels and the seek bar have lengths to work
 * with. Private helpers sample a view's visibility over time, open the track-info dialog, and read
 * the text of the next share intent.
 */
package com.ralreria.Cita;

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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361871 by its own code: its playlist built on the spot, its playback from its list, control
 * bar and menu, with its elapsed-time blink, its track info helpers (RingtoneTrack*), its buttons,
 * menus and permission dialogs, its ringtones, and its PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361871Test {
   /**
    * The name the playlist manager reads and writes among the app's private files; one test reads
    * it back through getFileStreamPath.
    */
   private static final String FILE = "Audio361871_playlist.json";
   /**
    * Bell's URL on the local test server; the share text and the track-info tags are keyed to it.
    */
   private static final String BELL = Radio.BASE + "/audio/bell.mp3";

   private final Application app = RuntimeEnvironment.getApplication();
   private final Host host = new Host(app);
   /**
    * The service the screen binds to; tests read its playlist, position and playback state
    * directly instead of going through views.
    */
   private final AudioService service = host.service(AudioService.class);

   /**
    * The phone's media player knows the screen's tracks: Chime (4 s), Bell (6 s) and Cita Live
    * (8 s).
    */
   @Before
   public void thePhoneKnowsTheTracks() throws Exception {
      // Durations are in milliseconds. For example, 6000 for Bell is shown by TimeFormatter as
      // "0:06" in the control bar.
      host.playableAsset("chime.mp3", 4000);
      host.playable(BELL, 6000);
      host.playable(Radio.BASE + "/live", 8000);
   }

   @Test
   public void opensWithItsTitleAndItsTracksBuiltFromItsArrays() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      assertEquals("Audio 361871", screen.getSupportActionBar().getTitle().toString());
      assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio361871_track_titles)),
              host.rows(screen));
      // Launching alone sends no load intent, so the manager's stored status is still UNKNOWN.
      assertEquals(PlaylistStatus.UNKNOWN, Audio361871_PlaylistManager.getStatus(screen));
   }

   /**
    * A tapped row plays: the control bar shows its title and length, and the elapsed time and
    * seek bar move on.
    */
   @Test
   public void tappingARowPlaysItsTrackWithTheControlBar() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      assertEquals("Bell", host.text(screen, R.id.track_title));
      assertEquals("0:06", host.text(screen, R.id.time_total));
      // After 2.5 s of playback, the elapsed label has left "0:00" and the seek bar, counted in
      // milliseconds, is at least 1000.
      host.elapse(2500);
      assertNotEquals("0:00", host.text(screen, R.id.time_current));
      assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
   }

   /**
    * With its list in the service the bar pauses, with the elapsed time blinking only then,
    * plays on, steps and seeks.
    */
   @Test
   public void controlBarPausesPlaysStepsAndSeeksItsListInTheService() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      View time = screen.findViewById(R.id.time_current);
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      // While playing, every sample over two seconds is VISIBLE, so the elapsed time does not
      // blink.
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));

      host.click(screen, R.id.pause);
      assertTrue(host.settle(1000, service::isPaused));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      // While paused, both VISIBLE and INVISIBLE are sampled, meaning the elapsed time blinks.
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), visibilities(time));
      int pausedAt = service.getPosition();
      host.click(screen, R.id.play);
      assertTrue(host.playing("Bell"));
      // Playing again resumes from the paused position instead of starting the track over.
      assertTrue(service.getPosition() >= pausedAt);
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));

      // Next from Bell reaches Cita Live and prev returns to Bell, which follows the list order
      // Chime, Bell, Cita Live.
      host.click(screen, R.id.next);
      assertTrue(host.playing("Cita Live"));
      host.click(screen, R.id.prev);
      assertTrue(host.playing("Bell"));
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // Simulates a user drag to 3000 ms (fromUser true). The service seeks there, and
      // TimeFormatter shows 3000 as "0:03".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      assertTrue(host.settle(500, () -> service.getPosition() >= 3000));
      assertEquals("0:03", host.text(screen, R.id.time_current));
   }

   /**
    * While another list is in the service the bar steps the screen's own list, can't seek, and
    * shuffles the service's list as well; play then takes the service over.
    */
   @Test
   public void controlBarStepsItsOwnListWhileAnotherIsInTheService() {
      // A one-track list with a different id puts the service on a list that is not the screen's.
      Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other")
              .addTracks(new String[] {BELL}, new String[] {"Other bell"}, new String[] {""},
                      new String[] {"URL"}).build();
      service.setPlaylist(other);
      Audio361871 screen = host.launch(Audio361871.class).get();

      // These steps move only the screen's marked row: row 1 after two nexts, then row 0 after one
      // prev. The marking comes from the adapter's activated state.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      assertTrue(host.row(screen, 1).isActivated());
      host.click(screen, R.id.prev);
      assertTrue(host.row(screen, 0).isActivated());
      // Seeking is off because the position in the service belongs to the other list.
      assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
      host.click(screen, R.id.indicator_shuffle);
      // Shuffle changes the mode of the service's current list in place, without replacing the
      // list object.
      assertSame(other, service.getPlaylist());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);

      // Play moves the service onto the screen's list at its marked row 0, which is Chime.
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
   }

   @Test
   public void optionsMenuSharesThePlayingTrackAndStopsIt() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));

      // Each share click starts one ACTION_SEND; sharedText takes that intent, so shares and reads
      // pair up one to one.
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Bell " + BELL, sharedText());
      shadowOf(screen).clickMenuItem(R.id.stop);
      assertTrue(host.settle(1000, () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
      // After stop the control bar clears its title and offers play again.
      assertEquals("", host.text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void liveStreamInfoShowsTheStreamsStatistics() throws Exception {
      Radio.start();
      // Strips the tags from the stream's statistics page and splits it on commas. The assertions
      // below show which field each index fills in the dialog.
      String[] stats = Radio.page(Radio.BASE + "/live/7.html").replaceAll("<[^>]*>", "").split(",");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 2);

      // The title line is the track name, a blank line, then field 6 of the statistics.
      assertEquals("Cita Live\n\n" + stats[6].trim(), host.text(info, R.id.title_text));
      assertEquals(String.join("\n", "Online",
              "Listeners: " + stats[0] + " (" + stats[4] + " unique)",
              "Peak listeners: " + stats[2], "Max listeners: " + stats[3],
              "Bitrate: " + stats[5] + " kbps"), host.text(info, R.id.shoutcast_text));
      // For a live stream the tag rows are hidden and only the stream block is filled.
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
   }

   @Test
   public void assetInfoShowsTheTagsOfTheAppsChime() throws Exception {
      // The phone's part: the tags it reads from the asset.
      host.assetTags("chime.mp3", "Chime", "Cita Sounds", "Little Bells", "2024");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 0);

      assertEquals("Chime", host.text(info, R.id.title_text));
      assertEquals("Cita Sounds", host.text(info, R.id.artist_text));
      assertEquals("Little Bells", host.text(info, R.id.album_text));
      assertEquals("2024", host.text(info, R.id.year_text));
   }

   @Test
   public void urlFileInfoShowsTheFilesTags() {
      // The phone's part: the tags it reads from the file at the URL.
      host.tags(BELL, "Bell", "Cita Sounds", "Big Bells", "2023");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 1);

      assertEquals("Bell", host.text(info, R.id.title_text));
      assertEquals("Cita Sounds", host.text(info, R.id.artist_text));
      assertEquals("Big Bells", host.text(info, R.id.album_text));
      assertEquals("2023", host.text(info, R.id.year_text));
      // For a plain URL file it is the reverse: the tags show and the stream block is hidden.
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
   }

   /**
    * The progress dialog shown with no track to look up, as after a restore, ends in a toast.
    */
   @Test
   public void trackInfoWithNoTrackPendingEndsInAToast() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      screen.showDialog(3);

      // Up to two seconds are allowed, because the empty lookup ends asynchronously before the
      // toast appears.
      assertTrue(host.settle(2000, () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
   }

   @Test
   public void shuffleAndRepeatButtonsToastTheirModeAndKeepIt() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      // Both modes are stored by enum name in the AudioActivity preferences file, which is what
      // lets them survive a restart.
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);
      ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
      ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);

      shuffle.performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
      shuffle.performClick();
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

      // The three repeat clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. ALL_TRACKS
      // and OFF share one icon, so the stored mode tells them apart.
      String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
      String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
      int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
              R.drawable.ic_repeat_black_24dp};
      for (int i = 0; i < modes.length; i++) {
         repeat.performClick();
         assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
         assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
         assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
      }
   }

   @Test
   public void sharesATrackFromItsMenuAndTheStreamFromTheOptionsMenu() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      host.chooseFromTrackMenu(screen, 1, "Share");
      assertEquals("Listening to Bell " + BELL, sharedText());

      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Cita", sharedText());
   }

   /**
    * Once allowed, the chime becomes the phone's ringtone, notification sound and alarm: the
    * default of each type is the chime's copy in the shared folder of that kind.
    */
   @Test
   public void setsTheChimeAsRingtoneNotificationSoundAndAlarm() throws Exception {
      // The phone's part: system settings writable by the app, storage mounted and granted.
      host.allowSettingSounds();
      host.grantStorage();
      // Records each RINGTONE_SET or ERROR broadcast in arrival order, so answers.size() counts
      // finished service runs.
      List<String> answers = host.broadcasts("", "com.ralreria.Cita.SetRingtoneService.RINGTONE_SET",
              "com.ralreria.Cita.SetRingtoneService.ERROR");
      Audio361871 screen = host.launch(Audio361871.class).get();

      String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm"};
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
      String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
      for (int i = 0; i < labels.length; i++) {
         host.chooseFromTrackMenu(screen, 0, labels[i]);
         // Copied into a final local so the lambda below can read it.
         int done = i + 1;
         // Each menu choice runs SetRingtoneService once; waiting for the (i+1)-th answer keeps
         // the three runs apart.
         assertTrue(host.settle(5000, () -> answers.size() == done));
         assertEquals("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET", answers.get(i));
         // Checks that the type's default ringtone points at the chime's copy in that type's
         // shared folder, flagged with the matching IS_ column.
         RingtoneTest.assertDefaultIsChimeCopy(app, types[i], folders[i], kinds[i]);
      }
   }

   /**
    * Setting the live stream as the alarm asks for the system settings and then for storage, as a
    * phone does, and ends in the message that a live stream can't be set.
    */
   @Test
   public void liveStreamAsAlarmAsksForThePermissionsThenSaysItCantBeSet() {
      // The phone's part: system settings not yet writable by the app, storage mounted.
      host.writeSettings(AppOpsManager.MODE_ERRORED);
      // Storage is mounted but not granted, so both permission steps are still ahead.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Audio361871 screen = host.launch(Audio361871.class).get();

      host.chooseFromTrackMenu(screen, 2, "Set as alarm");
      Dialog ask = ShadowDialog.getLatestDialog();
      // The first dialog asks for the write-settings permission.
      assertEquals(screen.getString(R.string.write_settings_permission_request), host.text(ask, android.R.id.message));
      ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Runs the queued click work on the main thread, so the settings activity has been started
      // before it is looked up.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The settings screen opens for this app's package only.
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());

      host.writeSettings(AppOpsManager.MODE_ALLOWED);
      // The result is CANCELED, yet the screen goes on to request storage with request code 3.
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
      assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
      // Granting storage lets the flow reach the live-stream check, which refuses with a toast
      // instead of starting the service.
      host.grantStorage(screen, 3);

      assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
   }

   /**
    * A playlist file that is not there is built by its manager from the screen's arrays, saved,
    * and loaded into the screen again.
    */
   @Test
   public void missingPlaylistFileIsBuiltSavedAndLoadedBack() throws Exception {
      Audio361871 screen = host.launch(Audio361871.class).get();

      // The file does not exist yet, so the manager builds the playlist from the screen's arrays
      // and saves it; its status ends at SAVED.
      screen.startService(Audio361871_PlaylistManager.createLoadIntent(screen, FILE));
      assertTrue(host.settle(5000,
              () -> Audio361871_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
      JSONObject saved = new JSONObject(new String(Files.readAllBytes(
              screen.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
      assertEquals("Audio361871/playlist_828772_633959_361871", saved.getString("id"));
      // Three tracks are saved, one for each array entry.
      assertEquals(3, saved.getJSONArray("tracks").length());

      screen.startService(Audio361871_PlaylistManager.createLoadIntent(screen, FILE));
      assertTrue(host.settle(5000,
              () -> Audio361871_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
      // The second load reads the saved file back, and the rows keep the order Chime, Bell, Cita
      // Live.
      assertEquals(Arrays.asList("Chime", "Bell", "Cita Live"), host.rows(screen));
   }

   /**
    * The visibilities the view takes over two seconds of the main thread's time.
    */
   private static Set<Integer> visibilities(View view) {
      Set<Integer> seen = new HashSet<>();
      // 200 samples of 10 ms give two seconds of main-looper time. Collecting into a set makes a
      // blink show up as two values.
      for (int i = 0; i < 200; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
         seen.add(view.getVisibility());
      }
      return seen;
   }

   private Dialog showTrackInfo(Audio361871 screen, int row) {
      host.chooseFromTrackMenu(screen, row, "Track info");
      // Waits until the latest dialog is the info dialog with its stream view inflated, rather
      // than the progress dialog shown before it.
      assertTrue(host.settle(5000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
      return ShadowDialog.getLatestDialog();
   }

   private String sharedText() {
      // Takes the next started activity, so each call uses up one share intent.
      Intent send = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      return send.getStringExtra(Intent.EXTRA_TEXT);
   }
}
