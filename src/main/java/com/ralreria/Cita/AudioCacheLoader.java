package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton for the build; filled with the cache issue.)
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
