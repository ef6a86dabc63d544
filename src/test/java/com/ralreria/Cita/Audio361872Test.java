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
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio361872Test {
   private static final String PLAYLIST_FILE = "Audio361872_playlist.json";
   private static final String PLAYLIST_KEY = "Audio361872/playlist_828772_633959_361872";

   private final Host host = new Host(RuntimeEnvironment.getApplication());

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      assertEquals("Audio 361872", screen.getSupportActionBar().getTitle().toString());
      assertEquals(Arrays.asList(
              screen.getResources().getStringArray(R.array.Audio361872_track_titles)), rows(screen));
   }

   @Test
   public void shuffleButtonTurnsShuffleOnAndOffWithAToastAndKeepsTheMode() {
      Audio361872 screen = host.launch(Audio361872.class).get();
      SharedPreferences prefs = screen.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);

      screen.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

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
      assertEquals(R.drawable.ic_repeat_one_black_24dp,
              shadowOf(repeat.getDrawable()).getCreatedFromResId());
      repeat.performClick();
      assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
      assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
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
      Radio.start();
      List<InputStream> listeners = new ArrayList<>();
      try {
         for (int i = 0; i < 2; i++) {
            InputStream in = new URL(Radio.BASE + "/live").openStream();
            in.read();
            listeners.add(in);
         }
         String[] stats = page(Radio.BASE + "/live/7.html").replaceAll("<[^>]*>", "").split(",");
         assertNotEquals(stats[0], stats[4]);
         Audio361872 screen = host.launch(Audio361872.class).get();

         Dialog info = showTrackInfo(screen, 2);

         assertEquals("Cita Live\n\nEvening Tones", text(info, R.id.title_text));
         assertEquals(String.join("\n", "Online",
                 "Listeners: " + stats[0] + " (" + stats[4] + " unique)",
                 "Peak listeners: " + stats[2], "Max listeners: 32", "Bitrate: 32 kbps"),
                 text(info, R.id.shoutcast_text));
      } finally {
         for (InputStream in : listeners) {
            in.close();
         }
      }
   }

   @Test
   public void urlFileInfoShowsTheFilesTags() {
      String bell = Radio.BASE + "/audio/bell.mp3";
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST,
              "Cita Sounds");
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM,
              "Big Bells");
      ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR,
              "2023");
      Audio361872 screen = host.launch(Audio361872.class).get();

      Dialog info = showTrackInfo(screen, 1);

      assertEquals("Bell", text(info, R.id.title_text));
      assertEquals("Cita Sounds", text(info, R.id.artist_text));
      assertEquals("Big Bells", text(info, R.id.album_text));
      assertEquals("2023", text(info, R.id.year_text));
      assertEquals("A bell sound fetched from the server.", text(info, R.id.description_text));
   }

   /**
    * The progress dialog shown with no track to look up, as after a restore, ends in a toast.
    */
   @Test
   public void trackInfoWithNoTrackPendingEndsInAToast() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      screen.showDialog(3);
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

      screen.startService(Audio361872_PlaylistManager.buildLoadIntent(screen, PLAYLIST_FILE));
      assertTrue(host.settle(5000,
              () -> Audio361872_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));

      JSONObject saved = new JSONObject(new String(Files.readAllBytes(
              screen.getFileStreamPath(PLAYLIST_FILE).toPath()), StandardCharsets.UTF_8));
      assertEquals(PLAYLIST_KEY, saved.getString("id"));
      assertEquals(3, saved.getJSONArray("tracks").length());
      assertEquals(3, rows(screen).size());
      assertEquals(3, rows(host.launch(Audio361872.class).get()).size());
   }

   @Test
   public void savedPlaylistFileIsLoadedIntoTheOpenScreen() {
      Audio361872_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_KEY, "Saved")
              .addTracks(new String[] {Radio.BASE + "/audio/bell.mp3"},
                      new String[] {"Saved bell"}, new String[] {""}, new String[] {"URL"}).build());
      RuntimeEnvironment.getApplication().startService(new Intent(
              "com.ralreria.Cita.Audio361872.PlaylistManager.action.SAVE", null,
              RuntimeEnvironment.getApplication(), Audio361872_PlaylistManager.class)
              .putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
      Audio361872 screen = host.launch(Audio361872.class).get();

      screen.startService(Audio361872_PlaylistManager.buildLoadIntent(screen, PLAYLIST_FILE));

      assertTrue(host.settle(5000, () -> rows(screen).equals(Arrays.asList("Saved bell"))));
   }

   @Test
   public void shareFromTheTrackMenuAndFromTheOptionsMenu() {
      Audio361872 screen = host.launch(Audio361872.class).get();

      chooseFromTrackMenu(screen, 1, "Share");
      Intent sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              sent.getStringExtra(Intent.EXTRA_TEXT));

      // With no current track the text names the app's theme colour.
      shadowOf(screen).clickMenuItem(R.id.share);
      assertEquals("Listening to " +
              AppResources.getColorName(screen, AppResources.getThemeColor(screen)),
              shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   /**
    * Without the write-settings grant the screen asks for it first; back from the settings screen
    * with it, a live stream is refused as the ringtone.
    */
   @Test
   public void liveStreamIsRefusedAsRingtoneAfterTheWriteSettingsRequest() {
      Application app = RuntimeEnvironment.getApplication();
      AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
              app.getPackageName(), AppOpsManager.MODE_ERRORED);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      Audio361872 screen = host.launch(Audio361872.class).get();

      chooseFromTrackMenu(screen, 2, "Set as ringtone");
      ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
              .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.settle(500, () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals("package:com.ralreria.Cita", settings.intent.getDataString());
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
              app.getPackageName(), AppOpsManager.MODE_ALLOWED);
      shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

      assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
   }

   /**
    * Long-presses a row and picks the item with the given title from its context menu.
    */
   private void chooseFromTrackMenu(Audio361872 screen, int row, String title) {
      rows(screen);
      ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
      ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      for (int i = 0; i < menu.getCount(); i++) {
         if (title.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
            menu.performItemClick(null, i, i);
            return;
         }
      }
      throw new AssertionError("no " + title + " in the menu of row " + row);
   }

   private Dialog showTrackInfo(Audio361872 screen, int row) {
      chooseFromTrackMenu(screen, row, "Track info");
      assertTrue(host.settle(5000,
              () -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
      return ShadowDialog.getLatestDialog();
   }

   private static List<String> rows(Audio361872 screen) {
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
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }
}
