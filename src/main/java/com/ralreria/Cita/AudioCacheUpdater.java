package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton for the build; filled with the cache issue.)
 */
public class AudioCacheUpdater extends IntentService {

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
