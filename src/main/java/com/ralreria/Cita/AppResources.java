package com.ralreria.Cita;

import android.content.Context;

import java.util.Locale;

/**
 * The app's theme colour and its name.
 */
public class AppResources {

   static int getThemeColor(Context context) {
      return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
   }

   static String getColorName(Context context, int color) {
      return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
   }
}
