package com.ralreria.Cita;

/**
 * One entry of the audio cache: a track's url, the file it is downloaded to and its state.
 */
public class CacheItem {

   public enum CacheState {
      NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
      PLAYING, STREAMING, PAUSED, STOPPED
   }

   String uid;
   String filename = "";
   boolean pinned;
   int progress;
   CacheState state = CacheState.NONE;

   static CacheItem empty() {
      return new CacheItem();
   }
}
