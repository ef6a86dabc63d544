package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361871 by its own code: its playlist built on the spot, its elapsed-time blink, its track
 * info helpers (RingtoneTrack*), its buttons, menus and permission dialogs, and its
 * PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361871Test {
   private static final String FILE = "Audio361871_playlist.json";

   private final Application app = RuntimeEnvironment.getApplication();
   private final Host host = new Host(app);

   @Test
   public void opensWithItsTitleAndItsTracksBuiltFromItsArrays() {
      Audio361871 screen = host.launch(Audio361871.class).get();

      assertEquals("Audio 361871", screen.getSupportActionBar().getTitle().toString());
      assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio361871_track_titles)),
              rows(screen));
      assertEquals(PlaylistStatus.UNKNOWN, Audio361871_PlaylistManager.getStatus(screen));
   }

   /**
    * While its track plays the elapsed time stays shown; paused, it blinks.
    */
   @Test
   public void elapsedTimeStaysWhilePlayingAndBlinksWhilePaused() {
      Audio361871 screen = host.launch(Audio361871.class).get();
      View time = screen.findViewById(R.id.time_current);

      sendState("Preparing");
      sendState("Playing");
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));
      sendState("Paused");
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), visibilities(time));
      sendState("Playing");
      assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE)), visibilities(time));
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
   public void urlFileInfoShowsTheFilesTags() {
      // The phone's part: the tags it reads from the file at the URL.
      String bell = Radio.BASE + "/audio/bell.mp3";
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cita Sounds");
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Big Bells");
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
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
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3", sharedText());

      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals(screen.getString(R.string.listening_to,
              AppResources.getColorName(screen, AppResources.getThemeColor(screen))), sharedText());
   }

   /**
    * Setting the live stream as the alarm asks for the system settings and then for storage, as a
    * phone does, and ends in the message that a live stream can't be set.
    */
   @Test
   public void liveStreamAsAlarmAsksForThePermissionsThenSaysItCantBeSet() {
      // The phone's part: system settings not yet writable by the app, storage mounted.
      AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
              app.getPackageName(), AppOpsManager.MODE_ERRORED);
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

      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
              app.getPackageName(), AppOpsManager.MODE_ALLOWED);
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

   private void sendState(String state) {
      LocalBroadcastManager.getInstance(app).sendBroadcast(
              new Intent("com.ralreria.Cita.broadcast.STATE_CHANGED")
                      .putExtra("com.ralreria.Cita.extra.STATE", state));
      shadowOf(Looper.getMainLooper()).idle();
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
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++) {
         titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
      }
      return titles;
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
