package com.ralreria.Cita;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361874 as its own code runs it: its list, its buttons and menus, its track info through
 * its helper files Audio361874$16..$19, and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio361874Test {
   private static final String MANAGER = "com.ralreria.Cita.Audio361874.PlaylistManager.";
   private Host host;
   private Audio361874 screen;

   @Before
   public void openScreen() {
      host = new Host(RuntimeEnvironment.getApplication());
      screen = host.launch(Audio361874.class).get();
   }

   private RecyclerView list() {
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      return list;
   }

   private AudioItem track(int index) {
      return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
   }

   private void pick(int group, int track) {
      RoboMenuItem item = new RoboMenuItem(track);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
   }

   @Test
   public void opensWithItsTitleAndItsTracksInOrder() {
      assertEquals("Audio 361874", screen.getSupportActionBar().getTitle().toString());
      RecyclerView list = list();
      String[] titles = screen.getResources().getStringArray(R.array.Audio361874_track_titles);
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

      ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
      String[][] steps = {{"Repeating the current track", "ONE_TRACK"},
              {"Repeating all tracks", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
      int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
              R.drawable.ic_repeat_black_24dp};
      for (int i = 0; i < steps.length; i++) {
         repeat.performClick();
         assertEquals(steps[i][0], ShadowToast.getTextOfLatestToast());
         assertEquals(steps[i][1], prefs.getString("REPEAT_MODE", null));
         assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
      }
   }

   @Test
   public void sharesATrackFromItsMenuAndTheScreenFromTheOptionsMenu() {
      pick(4, 1);
      Intent sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals("text/plain", sent.getType());
      assertEquals("Listening to Bell " + Radio.BASE + "/audio/bell.mp3",
              sent.getStringExtra(Intent.EXTRA_TEXT));

      // No track is current yet, so the screen shares the app's own text.
      shadowOf(screen).clickMenuItem(R.id.share);
      sent = shadowOf(screen).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, sent.getAction());
      assertEquals(screen.getString(R.string.listening_to,
              AppResources.getColorName(screen, AppResources.getThemeColor(screen))),
              sent.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void refusesALiveStreamAsAnAlarm() {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
              Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      pick(3, 2);
      assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
   }

   /**
    * Picks "Track info" for a track, sees the progress dialog, and returns the info dialog.
    */
   private Dialog trackInfo(int track) {
      pick(6, track);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertTrue(host.settle(10000, () -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) &&
              ShadowDialog.getLatestDialog().isShowing()));
      return ShadowDialog.getLatestDialog();
   }

   /**
    * The text of each part of the info dialog (title, artist, album, year, stream, description),
    * null for a part that is hidden.
    */
   private static List<String> parts(Dialog dialog) {
      List<String> parts = new ArrayList<>();
      parts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
      int[][] ids = {{R.id.artist_text, R.id.artist_heading}, {R.id.album_text, R.id.album_heading},
              {R.id.year_text, R.id.year_heading}, {R.id.shoutcast_text, R.id.shoutcast_heading},
              {R.id.description_text, R.id.description_heading}};
      for (int[] part : ids) {
         TextView text = (TextView) dialog.findViewById(part[0]);
         boolean shown = (text.getVisibility() == View.VISIBLE);
         assertEquals(shown, dialog.findViewById(part[1]).getVisibility() == View.VISIBLE);
         parts.add(shown ? text.getText().toString() : null);
      }
      return parts;
   }

   private static void addTags(DataSource file, String artist, String album, String year) {
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
   }

   @Test
   public void trackInfoOfAUrlFileShowsItsTags() {
      addTags(DataSource.toDataSource(Radio.BASE + "/audio/bell.mp3"), "Cita Sounds", "Little Bells", "2023");
      assertEquals(Arrays.asList("Bell", "Cita Sounds", "Little Bells", "2023", null,
              "A bell sound fetched from the server."), parts(trackInfo(1)));
   }

   @Test
   public void trackInfoOfAMissingAssetShowsWhatTheListKnows() {
      track(0).uri = "missing.mp3";
      assertEquals(Arrays.asList("Chime", null, null, null, null,
              "A short chime stored in the app."), parts(trackInfo(0)));
   }

   @Test
   public void trackInfoOfALiveStreamShowsTheServersStatistics() throws Exception {
      Radio.start();
      try (InputStream listener = new URL(Radio.BASE + "/live").openStream()) {
         listener.read();
         List<String> parts = parts(trackInfo(2));
         assertEquals("Cita Live\n\nEvening Tones", parts.get(0));
         assertTrue(parts.get(4), parts.get(4).startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: "));
         assertTrue(parts.get(4), parts.get(4).endsWith("\nMax listeners: 32\nBitrate: 32 kbps"));
      }
   }

   @Test
   public void streamWithoutStatisticsIsRememberedAndNotAskedAgain() throws Exception {
      Radio.start();
      AudioItem stream = track(2);
      stream.uri = Radio.BASE + "/audio/live.mp3";
      List<String> expected = Arrays.asList("Cita Live", null, null, null, null,
              "The live stream of the local radio server.");
      Dialog dialog = trackInfo(2);
      assertEquals(expected, parts(dialog));
      assertEquals(stream.uri, screen.lastBadHtml);

      dialog.dismiss();
      pick(6, 2);
      assertNull(screen.metadataTask);
      assertTrue(host.settle(1000, () -> ShadowDialog.getLatestDialog().isShowing()));
      assertEquals(expected, parts(ShadowDialog.getLatestDialog()));
   }

   /**
    * Records the playlist manager's broadcasts as "action STATUS".
    */
   private static List<String> managerBroadcasts(Context context) {
      List<String> seen = new ArrayList<>();
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(MANAGER + "broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS");
            seen.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()) +
                    (status != null ? " " + status : ""));
         }
      }, filter);
      return seen;
   }

   @Test
   public void refreshExpandsTheListThroughItsManagerWhichSavesItAndLoadsItBack() {
      List<String> seen = managerBroadcasts(screen);
      shadowOf(screen).clickMenuItem(R.id.refresh);
      assertTrue(host.settle(5000, () -> seen.contains("PLAYLIST_SAVED")));
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
      assertEquals(PlaylistStatus.SAVED, Audio361874_PlaylistManager.readStatus(screen));
      assertEquals("Bell", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText());

      screen.startService(Audio361874_PlaylistManager.createLoadIntent(screen, "Audio361874_playlist.json"));
      assertTrue(host.settle(5000, () -> seen.contains("PLAYLIST_LOADED")));
      Playlist loaded = Audio361874_PlaylistManager.getSharedPlaylist();
      assertEquals("Audio361874/playlist_828772_633959_361874", loaded.id);
      assertEquals(3, loaded.size());
      assertEquals(Radio.BASE + "/live", loaded.getItem(2).uri);
   }

   @Test
   public void expandAfterACancelReportsOnlyTheCancel() {
      Context app = RuntimeEnvironment.getApplication();
      List<String> seen = managerBroadcasts(app);
      Audio361874_PlaylistManager.setSharedPlaylist(new Playlist("Audio361874/playlist_828772_633959_361874", null));
      Audio361874_PlaylistManager manager =
              Robolectric.buildService(Audio361874_PlaylistManager.class).create().get();
      manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
      Intent expand = new Intent(MANAGER + "action.EXPAND");
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361874_track_files);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361874_track_titles);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio361874_track_descriptions);
      expand.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361874_track_types);
      manager.onHandleIntent(expand);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), seen);
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio361874_PlaylistManager.readStatus(manager));
   }
}
