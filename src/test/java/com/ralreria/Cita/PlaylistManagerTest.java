/*
 * Checks how Audio361869's playlist manager loads, expands, saves and cancels the feed playlist.
 * The evidence is the ordered list of its broadcasts, collected by a host listener set up before
 * each test. Tests open the screen and wait for a given broadcast, then compare the broadcast
 * sequence, the screen's rows and the saved file. The @After step clears any server delay a test
 * set.
 */
package com.ralreria.Cita;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio361869's feed playlist: the PlaylistManager's LOAD, EXPAND, SAVE and CANCEL with the
 * screen's receiver, and the refresh item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   private static final String PREFIX = "com.ralreria.Cita.Audio361869.PlaylistManager.";
   private static final String FILE = "Audio361869_playlist.json";
   private static final List<String> EXPANDED_ROWS =
           Arrays.asList("Chime", "Bell", "Cita Live", "Episode 1", "Episode 2");

   private final Application app = RuntimeEnvironment.getApplication();
   /** The manager's broadcasts, each as "ACTION STATUS" or, with no status, "ACTION". */
   private List<String> heard;
   private Host host;

   @Before
   public void setUp() throws Exception {
      Radio.start();
      host = new Host(app);
      // heard fills with every broadcast whose action starts with PREFIX, in arrival order.
      heard = host.playlistManagerBroadcasts(PREFIX);
   }

   @After
   public void tearDown() throws Exception {
      // This undoes the 1500 ms delay of the cancel test, so later tests are not slowed.
      Radio.delay(0);
   }

   private ActivityController<Audio361869> open(String lastHeard) {
      ActivityController<Audio361869> controller = host.launch(Audio361869.class);
      // Passing heard as the message shows which broadcasts did arrive if the wait times out.
      assertTrue(heard.toString(), host.settle(5000, () -> heard.contains(lastHeard)));
      return controller;
   }

   /**
    * Rows are rendered as "title uri" so the screen and a loaded playlist can be compared as plain
    * string lists.
    */
   private static List<String> rows(Audio361869 screen) {
      PlaylistAdapter adapter =
              (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < adapter.getItemCount(); i++) {
         AudioItem item = (AudioItem) adapter.getItem(i);
         rows.add(item.title + " " + item.uri);
      }
      return rows;
   }

   private static List<String> rows(Playlist playlist) {
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < playlist.size(); i++) {
         rows.add(playlist.getItem(i).title + " " + playlist.getItem(i).uri);
      }
      return rows;
   }

   /**
    * Closes the screen, which saves its playlist on stop, and waits for the save.
    */
   private void close(ActivityController<Audio361869> controller) {
      // Clearing first makes the awaited PLAYLIST_SAVED this close's own. Clearing afterwards
      // leaves the next open's sequence alone in heard.
      heard.clear();
      controller.pause().stop().destroy();
      assertTrue(host.settle(2000, () -> heard.contains("PLAYLIST_SAVED")));
      heard.clear();
   }

   @Test
   public void opensWithNoSavedFileExpandsTheFeedAndSavesIt() throws Exception {
      Audio361869 screen = open("PLAYLIST_SAVED").get();

      // With no file, loading reports NOT_FOUND and the feed is then expanded and saved, in that
      // order.
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED"), heard);
      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.read(app, FILE);
      // Reading the file back through the app's own loader shows the save holds the screen's rows
      // and the feed's details.
      Playlist saved = loader.getPlaylist(app);
      assertEquals(rows(screen), rows(saved));
      // Index 4 is Episode 2, the last row.
      assertEquals("Episode 2 of the Cita podcast.", saved.getItem(4).description);
      assertEquals(Arrays.asList("Cita Podcast", "Tones and chimes, now and then.", "en", "Music",
              Radio.BASE + "/audio/cover.png"),
              Arrays.asList(saved.title, saved.description, saved.language, saved.category,
                      saved.imageUrl));
   }

   @Test
   public void openedAgainLoadsTheFreshFileWithoutExpanding() {
      ActivityController<Audio361869> first = open("PLAYLIST_SAVED");
      List<String> expanded = rows(first.get());
      close(first);

      Audio361869 screen = open("PLAYLIST_SAVED").get();

      // A fresh file is loaded with no EXPANDED, and a save still follows.
      assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
      assertEquals(expanded, rows(screen));
   }

   @Test
   public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
      close(open("PLAYLIST_SAVED"));
      File file = new File(app.getFilesDir(), FILE);
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
      // The timestamp moves back 2 × 86,400,000 = 172,800,000 ms, two days, which is well past a
      // one-day limit.
      json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
      try (Writer writer = new OutputStreamWriter(app.openFileOutput(FILE, 0), "UTF-8")) {
         writer.write(json.toString());
      }

      Audio361869 screen = open("PLAYLIST_SAVED").get();

      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED"), heard);
      assertEquals(5, rows(screen).size());
   }

   @Test
   public void aBadSavedFileIsAnErrorLoadingAndIsExpandedAgain() throws Exception {
      try (Writer writer = new OutputStreamWriter(app.openFileOutput(FILE, 0), "UTF-8")) {
         // This file has a single track whose source, TAPE, is not URL. Its timestamp of 1 would
         // also be stale, yet the outcome is ERROR_LOADING, not STALE.
         writer.write("{\"timestamp\": 1, \"tracks\": [{\"uri\": \"a.mp3\", \"source\": \"TAPE\"}]}");
      }

      Audio361869 screen = open("PLAYLIST_SAVED").get();

      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED",
              "PLAYLIST_SAVED"), heard);
      assertEquals(5, rows(screen).size());
   }

   @Test
   public void refreshExpandsAgainAndStopsTheSpinner() {
      Audio361869 screen = open("PLAYLIST_SAVED").get();
      heard.clear();
      Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
      MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

      assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
      // While the refresh runs, its menu item shows a ProgressBar. The action view is removed
      // again once the save arrives.
      assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);

      assertTrue(host.settle(5000, () -> heard.contains("PLAYLIST_SAVED")));
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      assertNull(MenuItemCompat.getActionView(refresh));
      assertEquals(5, rows(screen).size());
   }

   @Test
   public void loadWithAnEmptyFileNameReportsErrorLoading() {
      // The LOAD is sent straight to the manager with an empty file name, and the only broadcast
      // must be the error.
      app.startService(new Intent(PREFIX + "action.LOAD", null, app,
              Audio361869_PlaylistManager.class)
              .putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", ""));

      assertTrue(host.settle(2000, () -> !heard.isEmpty()));
      assertEquals(Collections.singletonList("ERROR ERROR_LOADING"), heard);
   }

   @Test
   public void cancelDuringAnExpandReportsCancelledExpandingOnce() throws Exception {
      // A 1500 ms server delay keeps the expand in progress long enough to cancel it.
      Radio.delay(1500);
      host.launch(Audio361869.class);
      assertTrue(host.settle(2000, () -> Audio361869_PlaylistManager.isExpanding(app)));
      // The extra 200 ms lets the expand get past its start before the cancel arrives.
      host.settle(200, () -> false);

      app.startService(new Intent(PREFIX + "action.CANCEL", null, app,
              Audio361869_PlaylistManager.class));

      assertTrue(host.settle(5000, () -> heard.contains("ERROR CANCELLED_EXPANDING")));
      // The further 500 ms makes sure no late EXPANDED or SAVED follows the cancel, and no file
      // may be written.
      host.settle(500, () -> false);
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), heard);
      assertFalse(new File(app.getFilesDir(), FILE).exists());
   }

   @Test
   public void anExpandThatStartsAfterACancelReportsCancelledExpandingAlone() {
      Audio361869 screen = open("PLAYLIST_SAVED").get();
      heard.clear();
      ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
              .performIdentifierAction(R.id.refresh, 0);
      // The refresh's EXPAND intent is taken off the started queue rather than run, so the test
      // controls when the worker handles it.
      Intent expand = shadowOf(app).getNextStartedService();
      Audio361869_PlaylistManager manager = host.service(Audio361869_PlaylistManager.class);

      // The CANCEL comes on the main thread while the screen's EXPAND waits for the worker.
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app,
              Audio361869_PlaylistManager.class), 0, 1);
      // Handling the EXPAND after the CANCEL must give the cancelled error alone, with no expand.
      manager.onHandleIntent(expand);

      host.settle(300, () -> false);
      assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), heard);
   }
}
