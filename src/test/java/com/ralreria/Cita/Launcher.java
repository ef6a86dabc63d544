/*
 * Runs one launcher screen in the simulated Android runtime so a person can look at it, and
 * asserts nothing. The screen is looked up among the package's launcher activities before the
 * radio server is started, so an unknown name ends the run without starting the server. After a
 * settling wait it reads the live list adapter and control-bar views. Only then does it render the
 * window at a fixed size.
 */
package com.ralreria.Cita;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: starts the radio server, opens the screen named by -Dscreen through its launcher
 * intent, as the phone's home screen would, lets it settle, prints what it shows and writes a picture of it to
 * target/SCREEN.png. It is run by the README's start command and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

   @Test
   public void start() throws Exception {
      // Without -Dscreen the Audio361869 screen is shown.
      String screen = System.getProperty("screen", "Audio361869");
      Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
              .queryIntentActivities(launch, 0);
      String className = null;
      for (ResolveInfo info : launchers) {
         // The leading dot makes the name match a whole simple class name, so "1869" does not
         // match ".Audio361869". If several entries match, the last one wins.
         if (info.activityInfo.name.endsWith("." + screen)) {
            className = info.activityInfo.name;
         }
      }
      // An unmatched name prints a line and returns normally, so the run still passes but leaves
      // no picture.
      if (className == null) {
         System.out.println("No launcher screen named " + screen);
         return;
      }
      Radio.start();
      Host host = new Host(RuntimeEnvironment.getApplication());
      // asSubclass throws ClassCastException if the launcher entry names a class that is not an
      // Activity.
      Activity activity = host.launch(Class.forName(className).asSubclass(Activity.class)).get();
      // The condition never holds, so nothing ends the wait early and the screen gets the whole
      // 3000 ms to load its list.
      host.settle(3000, () -> false);

      System.out.println("Screen: " + activity.getTitle());
      // The list must already have its adapter at this point; the loop below reads getAdapter()
      // with no null check.
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
         AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
         // Rows are numbered from 1 for reading, while getItem takes the 0-based index.
         System.out.println("  " + (i + 1) + ". " + item.title + "  [" + item.uri + "]");
      }
      // Prints, for example: Control bar: title "Bell", time "0:02", of "0:06", showing pause.
      System.out.println("Control bar: " + describe(activity, R.id.track_title, "title") +
              describe(activity, R.id.time_current, "time") +
              describe(activity, R.id.time_total, "of") +
              (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ?
                      ", showing pause" : ", showing play"));

      View root = activity.getWindow().getDecorView();
      // The decor view is measured and laid out at exactly the bitmap's 480 by 800, so the drawn
      // views fill the picture whatever the simulated display size is.
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      root.draw(new android.graphics.Canvas(picture));
      // The path is relative to the working directory, and FileOutputStream throws if the target
      // folder does not exist.
      File file = new File("target", screen + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
         // The quality value of 100 has no effect for PNG, which is lossless.
         picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture: " + file.getPath());
   }

   private static String describe(Activity activity, int id, String label) {
      CharSequence text = ((TextView) activity.findViewById(id)).getText();
      // Only the "title" label gets no leading comma, so it must be the first part joined.
      return (label.equals("title") ? "" : ", ") + label + " \"" + text + "\"";
   }
}
