package com.ralreria.Cita;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder and
 * reports SAVED, or ERROR, with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /**
    * The notification of the services that save a cache file, on the cache service's channel.
    */
   static Notification savingNotification(Context context) {
      return new NotificationCompat.Builder(context, "audio_cache")
              .setContentTitle(context.getString(R.string.status_saving))
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .setOngoing(true)
              .setShowWhen(false)
              .build();
   }

   @Override
   public void onCreate() {
      super.onCreate();
      startForeground(R.id.audio_cache_save_notification, savingNotification(this));
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
      String result = "com.ralreria.Cita.AudioCacheSaver.broadcast.ERROR";
      try {
         if (cacheMap != null) {
            cacheMap.write(this, filename);
            result = "com.ralreria.Cita.AudioCacheSaver.broadcast.SAVED";
         }
      } catch (IOException e) {
         // reported as ERROR
      }
      Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.ralreria.Cita.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
