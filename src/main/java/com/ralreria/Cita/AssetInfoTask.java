/*
 * The tags are read in doInBackground and handed to the callback in onPostExecute; a runtime
 * failure while reading gives the callback null.
 */
package com.ralreria.Cita;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final InfoCallback callback;

   public AssetInfoTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... files) {
      // Only the first descriptor is read.
      AssetFileDescriptor afd = files[0];
      try {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         // The start offset and length keep the read to this asset's bytes within the file the
         // descriptor points into.
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         return readTags(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
         return null;
      } finally {
         // Runs on success and failure alike.
         try {
            afd.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo result) {
      callback.onTrackInfoLoaded(result);
   }
}
