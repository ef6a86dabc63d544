package com.ralreria.Cita;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's details, cancelled when its dialog goes away.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

   /**
    * Reads the artist, album and year tags of the retriever's source and releases it.
    */
   static TrackInfo readTags(MediaMetadataRetriever retriever) {
      try {
         TrackInfo info = new TrackInfo();
         info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
         return info;
      } finally {
         try {
            retriever.release();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
}
