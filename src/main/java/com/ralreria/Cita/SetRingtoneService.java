package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the ringtone, notification sound or alarm. (Skeleton for the build; the work
 * comes with its own issue.)
 */
public class SetRingtoneService extends IntentService {

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
   }
}
