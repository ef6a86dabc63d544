/*
 * Stand-in: the support library's ContextCompat under the shortened name "a_2" that a screen
 * calls; it hands on to ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

   public static int checkSelfPermission(Context context, String permission) {
      return ContextCompat.checkSelfPermission(context, permission);
   }
}
