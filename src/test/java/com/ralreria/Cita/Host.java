package com.ralreria.Cita;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part for the tests and the launcher: it runs the services the app starts, one
 * instance of each as Android keeps them, destroys a started service once it stops itself, binds
 * the audio service for the screens that bind it, and lets the main thread and the services' threads settle.
 * For the tests it also knows the files the media player and the metadata reader can open, records
 * the app's local broadcasts, sets the switches and permissions the user gives, and does what the
 * user does on a screen: taps, clicks, reads and picks from a track's menu.
 */
final class Host {
   private final Application app;
   private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
   private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();

   Host(Application app) {
      this.app = app;
      // Each test is a fresh start of the app: the support library's local broadcast manager is a
      // static that Robolectric does not reset, so it is emptied and dropped, and neither a screen
      // left by an earlier test nor a service thread of that test still sending through it meets
      // this test's broadcasts.
      try {
         Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         LocalBroadcastManager old = (LocalBroadcastManager) instance.get(null);
         if (old != null) {
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            synchronized (receivers.get(old)) {
               for (Object receiver : ((Map<?, ?>) receivers.get(old)).keySet().toArray()) {
                  old.unregisterReceiver((android.content.BroadcastReceiver) receiver);
               }
            }
         }
         instance.set(null, null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      Service audioService = service(AudioService.class);
      shadowOf(app).setComponentNameAndServiceForBindService(
              new ComponentName(app, AudioService.class),
              audioService.onBind(new Intent(app, AudioService.class)));
   }

   /**
    * Opens a screen through its launcher intent, as the home screen does, and lets it settle.
    */
   <T extends Activity> ActivityController<T> launch(Class<T> screen) {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
              .setClass(app, screen);
      ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
      settle(200, () -> false);
      return controller;
   }

   <T extends Service> T service(Class<T> serviceClass) {
      ServiceController<? extends Service> controller = running.get(serviceClass);
      if (controller == null) {
         controller = Robolectric.buildService(serviceClass).create();
         running.put(serviceClass, controller);
      }
      return serviceClass.cast(controller.get());
   }

   /**
    * Hands each intent the app started to its service, and destroys a started service that
    * stopped itself after its last intent; bound services stay.
    */
   void runStartedServices() {
      for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
           intent = shadowOf(app).getNextStartedService()) {
         try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass);
            int startId = lastStartIds.getOrDefault(serviceClass, 0) + 1;
            lastStartIds.put(serviceClass, startId);
            running.get(serviceClass).withIntent(intent).startCommand(0, startId);
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      }
      running.entrySet().removeIf(entry -> {
         ShadowService shadow = shadowOf(entry.getValue().get());
         boolean stopped = shadow.isStoppedBySelf() && (entry.getKey() != AudioService.class) &&
                 (shadow.getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), 0) ||
                         shadow.getStopSelfId() <= 0);
         if (stopped) {
            entry.getValue().destroy();
         }
         return stopped;
      });
   }

   /**
    * Runs the main thread, with its delayed tasks, and the started services until the condition
    * holds or the time is up.
    * @return whether the condition holds.
    */
   boolean settle(long maxMillis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + maxMillis;
      do {
         runStartedServices();
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
         if (condition.getAsBoolean()) {
            return true;
         }
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
         }
      } while (System.currentTimeMillis() < end);
      return condition.getAsBoolean();
   }

   /**
    * The phone's clock moves on while the track plays.
    */
   void elapse(long millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      settle(50, () -> false);
   }

   /**
    * Lets the phone run until the audio service plays the track of this title.
    * @return whether it plays it within 3 s.
    */
   boolean playing(String title) {
      AudioService service = service(AudioService.class);
      return settle(3000, () -> service.isPlaying() && title.equals(service.getCurrentItem().title));
   }

   /**
    * The phone's media player plays the file at the address for this many milliseconds.
    */
   void playable(String uri, int millis) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(millis, 100));
   }

   /**
    * The phone's media player plays the app's asset for this many milliseconds.
    */
   void playableAsset(String name, int millis) throws IOException {
      try (AssetFileDescriptor asset = app.getAssets().openFd(name)) {
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new MediaInfo(millis, 100));
      }
   }

   /**
    * The tags the phone's metadata reader finds in the file at the address.
    */
   void tags(String uri, String title, String artist, String album, String year) {
      tags(DataSource.toDataSource(uri), title, artist, album, year);
   }

   /**
    * The tags the phone's metadata reader finds in the app's asset, whose descriptor it knows by
    * its place in the app's package.
    */
   void assetTags(String name, String title, String artist, String album, String year) throws IOException {
      DataSource.setFileDescriptorTransform((descriptor, offset) -> "package at " + offset);
      try (AssetFileDescriptor asset = app.getAssets().openFd(name)) {
         tags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                 title, artist, album, year);
      }
   }

   private static void tags(DataSource file, String title, String artist, String album, String year) {
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
   }

   /**
    * Records the app's local broadcasts of these actions, each as its action less the prefix,
    * then a space and the playlist manager's status where the broadcast has one.
    */
   List<String> broadcasts(String prefix, String... actions) {
      List<String> heard = Collections.synchronizedList(new ArrayList<String>());
      IntentFilter filter = new IntentFilter();
      for (String action : actions) {
         filter.addAction(prefix + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS");
            heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
         }
      }, filter);
      return heard;
   }

   /**
    * Records the broadcasts of the playlist manager whose names start with the prefix, as
    * broadcasts() does.
    */
   List<String> playlistManagerBroadcasts(String manager) {
      return broadcasts(manager + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
              "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
   }

   /**
    * The switch of the phone's settings screen that lets the app change system settings.
    */
   void writeSettings(int mode) {
      shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
              AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
   }

   /**
    * The phone's storage is mounted, and the user let the app change system settings.
    */
   void allowSettingSounds() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      writeSettings(AppOpsManager.MODE_ALLOWED);
   }

   /**
    * The user gave the app the storage permission.
    */
   void grantStorage() {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
   }

   /**
    * The user says yes to the screen's request for storage with this code.
    */
   void grantStorage(Activity screen, int requestCode) {
      grantStorage();
      screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
              new int[] {PackageManager.PERMISSION_GRANTED});
   }

   /**
    * The screen's list, laid out on a phone-sized screen so that its rows are there.
    */
   RecyclerView list(Activity screen) {
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 800);
      return list;
   }

   /**
    * The row at the index of the screen's laid-out list.
    */
   View row(Activity screen, int index) {
      return list(screen).getChildAt(index);
   }

   /**
    * The titles of the rows the screen's list shows.
    */
   List<String> rows(Activity screen) {
      RecyclerView list = list(screen);
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++) {
         titles.add(text(list.getChildAt(i).findViewById(R.id.title)));
      }
      return titles;
   }

   /**
    * The user taps the row, and the screen settles.
    */
   void tapRow(Activity screen, int index) {
      row(screen, index).performClick();
      settle(100, () -> false);
   }

   /**
    * The user clicks the control, and the screen settles.
    */
   void click(Activity screen, int id) {
      screen.findViewById(id).performClick();
      settle(100, () -> false);
   }

   /**
    * The text that the user reads in a TextView of the screen or of the dialog.
    */
   String text(Activity screen, int id) {
      return text(screen.findViewById(id));
   }

   String text(Dialog dialog, int id) {
      return text(dialog.findViewById(id));
   }

   private static String text(View view) {
      return ((TextView) view).getText().toString();
   }

   /**
    * The user long-presses a row and picks the entry with this label from its context menu.
    */
   void chooseFromTrackMenu(Activity screen, int row, String label) {
      row(screen, row).performLongClick();
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      ListAdapter entries = menu.getListView().getAdapter();
      for (int i = 0; i < entries.getCount(); i++) {
         if (label.equals(String.valueOf(entries.getItem(i)))) {
            menu.getListView().performItemClick(null, i, 0);
            return;
         }
      }
      throw new AssertionError("No " + label + " in the menu of row " + row);
   }

   /**
    * The user picks an item of a track's context menu: the group is the action, the id the track.
    */
   void selectInContextMenu(Activity screen, int group, int track) {
      RoboMenuItem item = new RoboMenuItem(track);
      item.setGroupId(group);
      screen.onContextItemSelected(item);
   }
}
