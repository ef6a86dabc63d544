/*
 * Stand-in: the support library's AlertDialog under the shortened name "c" that the screens
 * call. c.a hands on to android.support.v7.app.AlertDialog.Builder; only the calls the screens
 * make are here.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

   public static class a {
      private final AlertDialog.Builder builder;
      private DialogInterface.OnClickListener positive;
      private DialogInterface.OnClickListener negative;

      public a(Context context) {
         builder = new AlertDialog.Builder(context);
      }

      /** Message. */
      public a b(CharSequence message) {
         builder.setMessage(message);
         return this;
      }

      /** Content view. */
      public a a(View view) {
         builder.setView(view);
         return this;
      }

      /** Positive button: Yes beside a negative button, else OK. */
      public a a(DialogInterface.OnClickListener listener) {
         positive = listener;
         return this;
      }

      /** Negative button (No). */
      public a b(DialogInterface.OnClickListener listener) {
         negative = listener;
         return this;
      }

      public a a(DialogInterface.OnCancelListener listener) {
         builder.setOnCancelListener(listener);
         return this;
      }

      /** Cancelable. */
      public a a() {
         builder.setCancelable(true);
         return this;
      }

      /** Create. */
      public AlertDialog b() {
         if (negative != null) {
            builder.setPositiveButton(android.R.string.yes, positive);
            builder.setNegativeButton(android.R.string.no, negative);
         } else if (positive != null) {
            builder.setPositiveButton(android.R.string.ok, positive);
         }
         return builder.create();
      }
   }
}
