package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;

/**
 * (Skeleton for the build; filled with the cache issue.)
 */
public class FileDownloader extends IntentService {

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
