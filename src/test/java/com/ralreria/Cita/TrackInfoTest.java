package com.ralreria.Cita;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Track info" from the context menu of Audio361869's rows, for each kind of track, and the
 * statistics page rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   private static final String STREAM = "The live stream of the local radio server.";
   private Host host;
   private ActivityController<Audio361869> controller;

   @Before
   public void openScreen() throws Exception {
      Radio.start();
      host = new Host(RuntimeEnvironment.getApplication());
      // The phone's part: the tags it reads from the files.
      host.assetTags("chime.mp3", "Chime", "Cita Sounds", "Little Bells", "2024");
      host.tags(Radio.BASE + "/audio/bell.mp3", "Bell", "Cita Sounds", "Little Bells", "2023");
      controller = host.launch(Audio361869.class);
   }

   /**
    * Picks "Track info" (group 6, the track's index) in the track's context menu, sees the
    * progress dialog and returns the info dialog that follows it.
    */
   private Dialog trackInfo(int track) {
      host.selectInContextMenu(controller.get(), 6, track);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertTrue(host.settle(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
      return ShadowDialog.getLatestDialog();
   }

   /**
    * The text of a section of the info dialog, or null when the section is hidden.
    */
   private static String section(Dialog dialog, int textId, int headingId) {
      TextView text = (TextView) dialog.findViewById(textId);
      boolean shown = (text.getVisibility() == View.VISIBLE);
      assertEquals(shown, dialog.findViewById(headingId).getVisibility() == View.VISIBLE);
      return (shown ? text.getText().toString() : null);
   }

   /**
    * The info dialog, which is showing: its title, then each section's text, or null where the
    * section is hidden. The screens' tests read their info dialogs so too.
    */
   static List<String> info(Dialog dialog) {
      assertTrue(dialog.isShowing());
      return Arrays.asList(((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
              section(dialog, R.id.artist_text, R.id.artist_heading),
              section(dialog, R.id.album_text, R.id.album_heading),
              section(dialog, R.id.year_text, R.id.year_heading),
              section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading),
              section(dialog, R.id.description_text, R.id.description_heading));
   }

   private static void assertInfo(Dialog dialog, String title, String artist, String album, String year,
                                  String stream, String description) {
      assertEquals(Arrays.asList(title, artist, album, year, stream, description), info(dialog));
   }

   @Test
   public void assetTrackShowsItsTags() {
      assertInfo(trackInfo(0), "Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app.");
   }

   @Test
   public void urlFileTrackShowsItsTags() {
      assertInfo(trackInfo(1), "Bell", "Cita Sounds", "Little Bells", "2023", null,
              "A bell sound fetched from the server.");
   }

   @Test
   public void liveStreamShowsTheServersStatistics() throws Exception {
      Radio.start();
      try (InputStream listener = new URL(Radio.BASE + "/live").openStream()) {
         listener.read();
         assertInfo(trackInfo(2), "Cita Live\n\nEvening Tones", null, null, null,
                 "Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 32 kbps",
                 STREAM);
      }
   }

   @Test
   public void streamWithoutAStatisticsPageShowsItsDetailsAndIsNotAskedAgain() throws Exception {
      Radio.start();
      Audio361869 screen = controller.get();
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      AudioItem stream = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(2);
      // A stream whose server has no statistics page.
      stream.uri = Radio.BASE + "/audio/live.mp3";

      trackInfo(2).dismiss();
      assertEquals(stream.uri, screen.lastBadHtml);
      assertInfo(trackInfo(2), "Cita Live", null, null, null, null, STREAM);
      assertNull(screen.infoTask);
   }

   @Test
   public void progressDialogWithNoTrackLeftSaysItCannotGetTrackInfo() {
      // As the phone prepares it again after a recreation in which the lookup had already ended.
      controller.get().showDialog(Audio361869.DIALOG_GETTING_TRACK_INFO);
      host.settle(200, () -> ShadowToast.getTextOfLatestToast() != null);
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void infoDialogSurvivesARotation() {
      trackInfo(0);
      Audio361869 before = controller.get();
      controller.recreate();
      // Robolectric's activity keeps no managed dialogs across a recreation: show again, as the
      // phone does, the dialog that was showing.
      controller.get().showDialog(shadowOf(before).getLastShownDialogId());
      assertInfo(ShadowDialog.getLatestDialog(), "Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app.");
   }

   @Test
   public void assetInfoAskedForBeforeARotationIsShownWhileThePlaylistLoadsAgain() {
      host.selectInContextMenu(controller.get(), 6, 0);
      controller.recreate();
      // As the phone prepares the progress dialog again, before the manager has read the playlist.
      controller.get().showDialog(Audio361869.DIALOG_GETTING_TRACK_INFO);
      assertTrue(host.settle(10000, () -> shadowOf(controller.get()).getLastShownDialogId() == Audio361869.DIALOG_TRACK_INFO));
      assertInfo(ShadowDialog.getLatestDialog(), "Chime", "Cita Sounds", "Little Bells", "2024", null,
              "A short chime stored in the app.");
   }

   @Test
   public void statisticsPageIsReadFieldByFieldAndAnUnusablePageIsReported() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         byte[] page = (exchange.getRequestURI().getPath().startsWith("/good/")
                 ? "<html><body>3,0,5,40,2,128,Tones, Bells</body></html>"
                 : "<html><body>Stream is down</body></html>").getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, page.length);
         exchange.getResponseBody().write(page);
         exchange.close();
      });
      server.start();
      String base = "http://localhost:" + server.getAddress().getPort();
      try {
         LoadResult good = fetch(base + "/good/", MetadataFetchTask.PAGE_OK);
         assertEquals("3 0 5 40 2 128 Tones, Bells", good.currentListeners + " " + good.online + " " +
                 good.peakListeners + " " + good.maxListeners + " " + good.uniqueListeners + " " +
                 good.bitrate + " " + good.getDescription());
         assertSame(LoadResult.none(), fetch(base + "/bad", MetadataFetchTask.PAGE_UNUSABLE));
      } finally {
         server.stop(0);
      }
   }

   /**
    * Runs the statistics task on a stream url, checks the code it reports for that url, and
    * returns its result.
    */
   private static LoadResult fetch(String uri, int code) {
      LoadResult[] answer = new LoadResult[1];
      MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
         @Override
         public void onTrackDataReady(LoadResult result) {
            answer[0] = result;
         }

         @Override
         public void onPathResult(String path, int requestCode) {
            assertEquals(uri + " " + code, path + " " + requestCode);
         }
      });
      task.onPostExecute(task.doInBackground(uri));
      return answer[0];
   }
}
