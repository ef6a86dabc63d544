package com.ralreria.Cita;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public class ThemeUtils {

   /**
    * @return the style an attribute of the current theme points at, or 0.
    */
   static int resolveThemeId(Context context, int attr) {
      TypedValue value = new TypedValue();
      if (context.getTheme().resolveAttribute(attr, value, false) &&
              (value.type == TypedValue.TYPE_REFERENCE)) {
         return value.data;
      }
      return 0;
   }

   /**
    * @return a style's text colour and accent colour, in this order.
    */
   static TypedArray getThemeStyle(Context context, int themeResId) {
      return context.obtainStyledAttributes(themeResId,
              new int[] {android.R.attr.textColorPrimary, R.attr.colorAccent});
   }

   static int getBaseColor(TypedArray style) {
      return style.getColor(0, -1);
   }

   static int getAccentColor(TypedArray style, int fallbackColor) {
      return style.getColor(1, fallbackColor);
   }

   static int resolveColor(Context context, int attr) {
      TypedValue value = new TypedValue();
      context.getTheme().resolveAttribute(attr, value, true);
      return value.data;
   }
}
