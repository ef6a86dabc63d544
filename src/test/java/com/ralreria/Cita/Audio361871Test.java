package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
   private static final String FILE = "Audio361871_playlist.json";
   private static final String BELL = Radio.BASE + "/audio/bell.mp3";

   private final Application app = RuntimeEnvironment.getApplication();
   private final Host host = new Host(app);
   private final AudioService service = host.service(AudioService.class);

   /**
    * The phone's media player knows the screen's tracks: Chime (4 s), Bell (6 s) and Cita Live
    * (8 s).
    */
   @Before
   public void thePhoneKnowsTheTracks() throws Exception {
      try (AssetFileDescriptor chime = app.getAssets().openFd("chime.mp3")) {
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new MediaInfo(4000, 100));
      }
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new MediaInfo(6000, 100));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio.BASE + "/live"), new MediaInfo(8000, 100));
   }

   @Test
   public void opensWithItsTitleAndItsTracksBuiltFromItsArrays() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      assertEquals("Audio 361871", screen.getSupportActionBar().getTitle().toString());
      assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio361871_track_titles)),
              rows(screen));
      assertEquals(PlaylistStatus.UNKNOWN, Audio361871_PlaylistManager.getStatus(screen));
   }

   /**
    * A tapped row plays: the control bar shows its title and length, and the elapsed time and
    * seek bar move on.
    */
   @Test
   public void tappingARowPlaysItsTrackWithTheControlBar() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      tap(screen, 1);
      assertTrue(playing("Bell"));
      assertEquals("Bell", text(screen, R.id.track_title));
      assertEquals("0:06", text(screen, R.id.time_total));
      elapse(2500);
      assertNotEquals("0:00", text(screen, R.id.time_current));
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
      tap(screen, 1);
      assertTrue(playing("Bell"));
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));

      click(screen, R.id.pause);
      assertTrue(host.settle(1000, service::isPaused));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), visibilities(time));
      int pausedAt = service.getPosition();
      click(screen, R.id.play);
      assertTrue(playing("Bell"));
      assertTrue(service.getPosition() >= pausedAt);
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));

      click(screen, R.id.next);
      assertTrue(playing("Cita Live"));
      click(screen, R.id.prev);
      assertTrue(playing("Bell"));
      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      assertTrue(host.settle(500, () -> service.getPosition() >= 3000));
      assertEquals("0:03", text(screen, R.id.time_current));
   }

   /**
    * While another list is in the service the bar steps the screen's own list, can't seek, and
    * shuffles the service's list as well; play then takes the service over.
    */
   @Test
   public void controlBarStepsItsOwnListWhileAnotherIsInTheService() {
      Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other")
              .addTracks(new String[] {BELL}, new String[] {"Other bell"}, new String[] {""},
                      new String[] {"URL"}).build();
      service.setPlaylist(other);
      Audio361871 screen = host.launch(Audio361871.class).get();

      click(screen, R.id.next);
      click(screen, R.id.next);
      assertTrue(row(screen, 1).isActivated());
      click(screen, R.id.prev);
      assertTrue(row(screen, 0).isActivated());
      assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
      click(screen, R.id.indicator_shuffle);
      assertSame(other, service.getPlaylist());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);

      click(screen, R.id.play);
      assertTrue(playing("Chime"));
   }

   @Test
   public void optionsMenuSharesThePlayingTrackAndStopsIt() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      tap(screen, 1);
      assertTrue(playing("Bell"));

      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to Bell " + BELL, sharedText());
      shadowOf(screen).clickMenuItem(R.id.stop);
      assertTrue(host.settle(1000, () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
      assertEquals("", text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void liveStreamInfoShowsTheStreamsStatistics() throws Exception {
      Radio.start();
      String[] stats = page(Radio.BASE + "/live/7.html").replaceAll("<[^>]*>", "").split(",");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 2);

      assertEquals("Cita Live\n\n" + stats[6].trim(), text(info, R.id.title_text));
      assertEquals(String.join("\n", "Online",
              "Listeners: " + stats[0] + " (" + stats[4] + " unique)",
              "Peak listeners: " + stats[2], "Max listeners: " + stats[3],
              "Bitrate: " + stats[5] + " kbps"), text(info, R.id.shoutcast_text));
      assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
   }

   @Test
   public void assetInfoShowsTheTagsOfTheAppsChime() throws Exception {
      // The phone's part: the tags it reads from the asset, known by its place in the package.
      DataSource.setFileDescriptorTransform((descriptor, offset) -> "package at " + offset);
      AssetFileDescriptor chime = app.getAssets().openFd("chime.mp3");
      DataSource file = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
      chime.close();
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cita Sounds");
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Little Bells");
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 0);

      assertEquals("Chime", text(info, R.id.title_text));
      assertEquals("Cita Sounds", text(info, R.id.artist_text));
      assertEquals("Little Bells", text(info, R.id.album_text));
      assertEquals("2024", text(info, R.id.year_text));
   }

   @Test
   public void urlFileInfoShowsTheFilesTags() {
      // The phone's part: the tags it reads from the file at the URL.
      ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cita Sounds");
      ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Big Bells");
      ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
      Audio361871 screen = host.launch(Audio361871.class).get();

      Dialog info = showTrackInfo(screen, 1);

      assertEquals("Bell", text(info, R.id.title_text));
      assertEquals("Cita Sounds", text(info, R.id.artist_text));
      assertEquals("Big Bells", text(info, R.id.album_text));
      assertEquals("2023", text(info, R.id.year_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
   }

   /**
    * The progress dialog shown with no track to look up, as after a restore, ends in a toast.
    */
   @Test
   public void trackInfoWithNoTrackPendingEndsInAToast() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      screen.showDialog(3);

      assertTrue(host.settle(2000, () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
   }

   @Test
   public void shuffleAndRepeatButtonsToastTheirModeAndKeepIt() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);
      ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
      ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);

      shuffle.performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
      shuffle.performClick();
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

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

      chooseFromTrackMenu(screen, 1, "Share");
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
      writeSettings(AppOpsManager.MODE_ALLOWED);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      List<String> answers = new ArrayList<>();
      IntentFilter filter = new IntentFilter("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralreria.Cita.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
         }
      }, filter);
      Audio361871 screen = host.launch(Audio361871.class).get();

      String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm"};
      int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
      String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
      String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
      long chimeLength;
      try (AssetFileDescriptor chime = app.getAssets().openFd("chime.mp3")) {
         chimeLength = chime.getLength();
      }
      for (int i = 0; i < labels.length; i++) {
         chooseFromTrackMenu(screen, 0, labels[i]);
         int done = i + 1;
         assertTrue(host.settle(5000, () -> answers.size() == done));
         assertEquals("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET", answers.get(i));
         try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                 new String[] {MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null)) {
            assertTrue(sound.moveToFirst());
            File copy = new File(sound.getString(0));
            assertEquals(folders[i], copy.getParentFile().getName());
            assertEquals(chimeLength, copy.length());
            assertEquals(1, sound.getInt(1));
         }
      }
   }

   /**
    * Setting the live stream as the alarm asks for the system settings and then for storage, as a
    * phone does, and ends in the message that a live stream can't be set.
    */
   @Test
   public void liveStreamAsAlarmAsksForThePermissionsThenSaysItCantBeSet() {
      // The phone's part: system settings not yet writable by the app, storage mounted.
      writeSettings(AppOpsManager.MODE_ERRORED);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Audio361871 screen = host.launch(Audio361871.class).get();

      chooseFromTrackMenu(screen, 2, "Set as alarm");
      Dialog ask = ShadowDialog.getLatestDialog();
      assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
      ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());

      writeSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
      assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              new int[] {PackageManager.PERMISSION_GRANTED});

      assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
   }

   /**
    * A playlist file that is not there is built by its manager from the screen's arrays, saved,
    * and loaded into the screen again.
    */
   @Test
   public void missingPlaylistFileIsBuiltSavedAndLoadedBack() throws Exception {
      Audio361871 screen = host.launch(Audio361871.class).get();

      screen.startService(Audio361871_PlaylistManager.createLoadIntent(screen, FILE));
      assertTrue(host.settle(5000,
              () -> Audio361871_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
      JSONObject saved = new JSONObject(new String(Files.readAllBytes(
              screen.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
      assertEquals("Audio361871/playlist_828772_633959_361871", saved.getString("id"));
      assertEquals(3, saved.getJSONArray("tracks").length());

      screen.startService(Audio361871_PlaylistManager.createLoadIntent(screen, FILE));
      assertTrue(host.settle(5000,
              () -> Audio361871_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
      assertEquals(Arrays.asList("Chime", "Bell", "Cita Live"), rows(screen));
   }

   private boolean playing(String title) {
      return host.settle(3000, () -> service.isPlaying() && title.equals(service.getCurrentItem().title));
   }

   private void tap(Audio361871 screen, int index) {
      row(screen, index).performClick();
      host.settle(100, () -> false);
   }

   private void click(Audio361871 screen, int id) {
      screen.findViewById(id).performClick();
      host.settle(100, () -> false);
   }

   /**
    * The phone's clock moves on while the track plays.
    */
   private void elapse(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      host.settle(50, () -> false);
   }

   /** The switch of the phone's settings screen that lets the app change system settings. */
   private void writeSettings(int mode) {
      shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
              AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
   }

   /**
    * The visibilities the view takes over two seconds of the main thread's time.
    */
   private static Set<Integer> visibilities(View view) {
      Set<Integer> seen = new HashSet<>();
      for (int i = 0; i < 200; i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
         seen.add(view.getVisibility());
      }
      return seen;
   }

   /**
    * Long-presses a row and picks an entry of its context menu.
    */
   private static void chooseFromTrackMenu(Audio361871 screen, int row, String label) {
      rows(screen);
      ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      ListAdapter entries = menu.getListView().getAdapter();
      for (int i = 0; i < entries.getCount(); i++) {
         if (label.equals(String.valueOf(entries.getItem(i)))) {
            menu.getListView().performItemClick(null, i, 0);
            return;
         }
      }
      throw new AssertionError("No " + label + " in the menu of row " + row);
   }

   private Dialog showTrackInfo(Audio361871 screen, int row) {
      chooseFromTrackMenu(screen, row, "Track info");
      assertTrue(host.settle(5000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
      return ShadowDialog.getLatestDialog();
   }

   private String sharedText() {
      Intent send = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, send.getAction());
      return send.getStringExtra(Intent.EXTRA_TEXT);
   }

   private static List<String> rows(Audio361871 screen) {
      List<String> titles = new ArrayList<>();
      for (int i = 0; row(screen, i) != null; i++) {
         titles.add(((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
      }
      return titles;
   }

   private static View row(Audio361871 screen, int index) {
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      return list.getChildAt(index);
   }

   private static String text(Audio361871 screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   private static String text(Dialog dialog, int id) {
      return ((TextView) dialog.findViewById(id)).getText().toString();
   }

   private static String page(String url) throws Exception {
      try (InputStream in = new URL(url).openStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}
