package com.ralreria.Cita;

import android.content.Context;

/**
 * The app's name, for texts that have no track to name.
 */
public class AppResources {

   static int getAppNameResId(Context context) {
      return context.getApplicationInfo().labelRes;
   }

   static String getAppName(Context context, int resId) {
      return context.getString(resId);
   }
}
