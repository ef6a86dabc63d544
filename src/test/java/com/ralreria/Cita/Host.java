package com.ralreria.Cita;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part for the tests and the launcher: it runs the services the app starts, one
 * instance of each as Android keeps them, destroys a started service once it stops itself, binds
 * the audio service for the screens that bind it, and lets the main thread and the services' threads settle.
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
}
