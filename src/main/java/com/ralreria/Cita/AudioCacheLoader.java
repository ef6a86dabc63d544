package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers the map
 * under that name for the cache service, and reports LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
      String result = "com.ralreria.Cita.AudioCacheLoader.broadcast.LOADED";
      try {
         AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
      } catch (FileNotFoundException e) {
         result = "com.ralreria.Cita.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      } catch (IOException e) {
         result = "com.ralreria.Cita.AudioCacheLoader.broadcast.ERROR";
      }
      Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra("com.ralreria.Cita.extra.FILENAME", filename)
              .putExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE",
                      intent.getBooleanExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
   }
}
