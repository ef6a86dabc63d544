/*
 * Stand-in: the ad service is not rebuilt here. Banners are never loaded, so the ad layout stays
 * empty.
 */
package com.ralreria.Cita;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

   public static void loadBanner(Activity activity, LinearLayout adLayout) {
   }

   public static void refresh() {
   }
}
