/*
 * Fetches a stream server's comma-separated statistics page and parses its seven fields into a
 * LoadResult. doInBackground also stores the stream url and a page code in fields. onPostExecute
 * reports those two first, then the statistics, so the callback learns why a result is
 * LoadResult.none() before it receives it.
 */
package com.ralreria.Cita;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics page, "<stream url>/7.html", whose body reads
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, LoadResult> {

   /**
    * Receives, on the main thread, how the page went for the stream url (PAGE_OK, or
    * PAGE_NOT_FETCHED or PAGE_UNUSABLE), then the statistics: LoadResult.none() when there are
    * none.
    */
   public interface LoadCallback {
      void onTrackDataReady(LoadResult result);

      void onPathResult(String html, int requestCode);
   }

   static final int PAGE_OK = 0;
   static final int PAGE_NOT_FETCHED = -1;
   static final int PAGE_UNUSABLE = -3;

   private final LoadCallback callback;
   private String uri;
   private int pageResult;

   public MetadataFetchTask(LoadCallback callback) {
      this.callback = callback;
   }

   @Override
   protected LoadResult doInBackground(String... uris) {
      uri = uris[0];
      String page;
      try {
         // Trailing slashes are stripped first, so a url ending in "/" or "//" still gets a single
         // "/7.html" suffix.
         page = fetch(uri.replaceAll("/+$", "") + "/7.html");
      } catch (IOException e) {
         e.printStackTrace();
         pageResult = PAGE_NOT_FETCHED;
         return LoadResult.none();
      }
      // Markup is stripped so only the body text is split. The limit of 7 keeps commas inside the
      // song title: "3,1,9,100,5,128,Song, Part 2" gives the description "Song, Part 2".
      String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
      try {
         LoadResult result = new LoadResult();
         result.currentListeners = Integer.parseInt(fields[0].trim());
         result.online = Integer.parseInt(fields[1].trim());
         result.peakListeners = Integer.parseInt(fields[2].trim());
         result.maxListeners = Integer.parseInt(fields[3].trim());
         result.uniqueListeners = Integer.parseInt(fields[4].trim());
         result.bitrate = Integer.parseInt(fields[5].trim());
         result.description = fields[6].trim();
         pageResult = PAGE_OK;
         return result;
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
         pageResult = PAGE_UNUSABLE;
         return LoadResult.none();
      }
   }

   private static String fetch(String pageUrl) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
      try {
         // Any status but 200 is thrown as an IOException, which doInBackground turns into
         // PAGE_NOT_FETCHED.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
         }
         ByteArrayOutputStream page = new ByteArrayOutputStream();
         try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
               page.write(buffer, 0, n);
            }
         }
         // The body is decoded as UTF-8 whatever charset the server declares.
         return page.toString("UTF-8");
      } finally {
         connection.disconnect();
      }
   }

   @Override
   protected void onPostExecute(LoadResult result) {
      // onPathResult receives the stream url and the page code, before onTrackDataReady.
      callback.onPathResult(uri, pageResult);
      callback.onTrackDataReady(result);
   }
}
