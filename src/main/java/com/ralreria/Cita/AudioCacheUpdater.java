package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one
 * (SET_DOWNLOADED): in the map registered under AUDIO_CACHE_FILENAME, else the one in that file,
 * KEY gets PATH, its downloaded flag and the DOWNLOADED state, and the file is written. It
 * reports SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.ralreria.Cita.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.ralreria.Cita.extra.KEY");
      String result = "com.ralreria.Cita.AudioCacheUpdater.broadcast.ERROR";
      try {
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
         if (cacheMap == null) {
            try {
               cacheMap = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
               cacheMap = new AudioCacheMap(null);
            }
         }
         cacheMap.setPath(key, intent.getStringExtra("com.ralreria.Cita.extra.PATH"));
         cacheMap.setFlag(key, true);
         cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
         cacheMap.write(this, filename);
         result = "com.ralreria.Cita.AudioCacheUpdater.broadcast.SAVED";
      } catch (IOException e) {
         // reported as ERROR
      }
      Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
