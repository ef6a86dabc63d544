package com.ralreria.Cita;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen: sets the layout through the no-argument setContentView hook, puts the toolbar up
 * as the action bar and offers Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /**
    * Finds the first parent screen, from the activity's parent class names, that this app holds.
    */
   public static class ParentChecker {

      public boolean isReachable(Activity activity, String themeName) {
         return (getParentClass(activity) != null);
      }

      Class<?> getParentClass(Activity activity) {
         if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
               try {
                  return Class.forName(name);
               } catch (ClassNotFoundException e) {
                  // Not in this app; try the next one.
               }
            }
         }
         return null;
      }
   }

   protected abstract void setContentView();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isDetailActivity();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract boolean isParentReachable();

   public abstract String[] getParentClassNamesArray();

   /**
    * Called once the toolbar's colours are known; -1 stands for no colour.
    */
   protected abstract void onToolbarSwatchReady(int color, int textColor);

   /**
    * Called when an ad may be loaded later than the screen.
    */
   public void onDelayedAdLoad() {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();
      if (isToolbarEnabled()) {
         Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         if (toolbar != null) {
            setSupportActionBar(toolbar);
         }
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // No palette is taken from the toolbar, so there is no swatch colour.
      onToolbarSwatchReady(-1, -1);
   }

   protected void setToolbarTitle(int resId) {
      setTitle(resId);
   }

   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         Class<?> parent = new ParentChecker().getParentClass(this);
         if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }
}
