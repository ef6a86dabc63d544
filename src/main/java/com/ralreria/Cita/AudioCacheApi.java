/*
 * Every call names an item by a string uid, and a StatusListener is handed an item's uid together
 * with its new CacheState.
 */
package com.ralreria.Cita;

import android.app.PendingIntent;

/**
 * What a bound audio cache offers its clients.
 */
public interface AudioCacheApi {

   interface StatusListener {
      void onStatusChanged(String uid, CacheItem.CacheState newStatus);
   }

   boolean enqueueDownload(String uid);

   boolean download(String uid, boolean overwrite, boolean openAsap, PendingIntent pendingIntent);

   void cancelDownload(String uid);

   boolean deleteFromCache(String fileUid);

   CacheItem getItem(String uid);

   boolean containsItem(String uid);

   boolean isCached(String uid);

   String getFilePath(String uid);
}
