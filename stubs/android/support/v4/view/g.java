/*
 * Stand-in: the support library's menu item helper under the shortened name "g" that the screens
 * call; it puts an indeterminate progress action view on the refresh item and takes it off again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

   /** Starts the spinner on the item. */
   public static void b(MenuItem item) {
      MenuItemCompat.setActionView(item, com.ralreria.Cita.R.layout.refresh_progress);
   }

   /** Stops the spinner on the item. */
   public static void a(MenuItem item) {
      MenuItemCompat.setActionView(item, null);
   }
}
