/*
 * Reads an audio file's tags with MediaMetadataRetriever from the URL given as the first argument,
 * then passes the tags to the callback in onPostExecute, or null when a runtime exception was
 * thrown.
 */
package com.ralreria.Cita;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
public class CacheFetchTask extends TrackInfoTask<String, TrackInfo> {
   private final InfoCallback callback;

   public CacheFetchTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      try {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         // The overload with a header map takes a network URL, so an empty map works for a plain
         // http or https address.
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
         return null;
      }
   }

   @Override
   protected void onPostExecute(TrackInfo result) {
      callback.onTrackInfoLoaded(result);
   }
}
