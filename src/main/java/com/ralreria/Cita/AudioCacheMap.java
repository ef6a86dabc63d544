package com.ralreria.Cita;

/**
 * The audio cache's entries by key. (Skeleton for the build; filled with the cache issue.)
 */
public class AudioCacheMap {

   interface MapListener {
      void onDeleteResult(String fileUid, String filePath, boolean success);
   }

   static AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

   MapListener mapListener;
   AudioCacheApi.StatusListener statusListener;

   AudioCacheMap(MapListener listener) {
      mapListener = listener;
   }

   void mergeFrom(AudioCacheMap other) {
   }

   void setProgress(String uid, int value) {
   }

   void setState(String uid, CacheItem.CacheState state) {
   }

   CacheItem.CacheState getState(String uid) {
      return CacheItem.CacheState.NONE;
   }

   void setFlag(String uid, boolean flag) {
   }

   void setPath(String uid, String path) {
   }

   boolean contains(String uid) {
      return false;
   }

   boolean isCached(String uid) {
      return false;
   }

   String getFilePath(String uid) {
      return "";
   }

   String getDirectory() {
      return "";
   }

   String createFilePath(String uid) {
      return "";
   }

   CacheItem getItem(String uid) {
      return CacheItem.empty();
   }
}
