package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton for the build; filled with the cache issue.)
 */
public class AudioCacheSaver extends IntentService {

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
