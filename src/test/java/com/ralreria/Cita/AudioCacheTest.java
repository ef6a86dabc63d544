/*
 * Exercises the audio cache service under Robolectric. Each test sends it the intents the app
 * sends, then checks its broadcasts, the files it leaves in the cache folder, its download
 * notification and the state of its entries. Before each test, Radio is started, java.io.tmpdir is
 * pointed at the app's cache folder, and one receiver records every cache broadcast in order.
 * After each test these steps are undone and the service's process is ended, so the next test
 * starts without its maps. Helpers wait through Host.settle until a broadcast arrives, so a test
 * moves on only once the service has answered.
 */
package com.ralreria.Cita;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralreria.Cita.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * BELL is downloaded to completion by most tests, and its length is checked against
    * stubs/radio/bell.mp3.
    */
   private static final String BELL = Radio.BASE + "/audio/bell.mp3";
   /**
    * LIVE is the address whose download is still running when cancelStopsARunningDownload cancels
    * it. The other tests use it only as a key.
    */
   private static final String LIVE = Radio.BASE + "/live";

   private final Application app = RuntimeEnvironment.getApplication();
   // The cache service's local broadcasts, in order
   private final List<Intent> broadcasts = new ArrayList<>();
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         broadcasts.add(intent);
      }
   };
   /**
    * The JVM-wide property is saved here so stopCache can put it back, and the redirect made in
    * startCache does not outlast this class.
    */
   private final String tmpdir = System.getProperty("java.io.tmpdir");
   private Host host;
   private AudioCacheService cache;

   @Before
   public void startCache() throws Exception {
      Radio.start();
      // Android points java.io.tmpdir at the app's cache folder when the app starts
      System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
      host = new Host(app);
      // Host keeps one instance per service class, so this is the same object that the intents
      // from app.startService reach when Host runs the started services.
      cache = host.service(AudioCacheService.class);
      IntentFilter filter = new IntentFilter();
      // These are the eight cache broadcasts the tests wait for. The receiver hears nothing else.
      for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
              "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
         filter.addAction("com.ralreria.Cita.AudioCache.broadcast." + action);
      }
      // An IntentFilter matches an intent only if the filter holds each of the intent's
      // categories, so CATEGORY_DEFAULT is added for broadcasts that carry it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   @After
   public void stopCache() throws Exception {
      // Resets the delay that downloadCancelledBeforeItBeginsCanBeAskedForAgain sets, even when
      // that test fails before resetting it itself.
      Radio.delay(0);
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
      endProcess();
      System.setProperty("java.io.tmpdir", tmpdir);
   }

   /**
    * Stops the service and forgets its maps, as when Android ends the app's process.
    */
   private void endProcess() {
      // stopSelf() with no start id counts for Host.runStartedServices as a stop after the last
      // intent. Host destroys the instance and drops it, so its next service() call creates a new
      // one.
      cache.stopSelf();
      host.runStartedServices();
      // The maps are static and outlive the instance, so each file name these tests use is
      // unregistered. Without this, a new instance would still find the earlier maps.
      for (String filename : new String[]{"audio_cache.dat", "a.dat", "b.dat"}) {
         AudioCacheService.registerCacheMap(filename, null);
      }
   }

   /**
    * Only what was written to files survives into the new instance, as on a real relaunch of the
    * app.
    */
   private void restart() {
      endProcess();
      cache = host.service(AudioCacheService.class);
   }

   /**
    * Fails the test unless SAVED is broadcast within 5 s.
    */
   private void saveAs(String filename) {
      app.startService(new Intent("com.ralreria.Cita.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
              .putExtra("com.ralreria.Cita.extra.FILENAME", filename));
      assertTrue(settleUntil("SAVED"));
   }

   private Intent cacheIntent(String action, String uri) {
      return new Intent("com.ralreria.Cita.AudioCache.action." + action, null, app, AudioCacheService.class)
              .putExtra("com.ralreria.Cita.extra.FROM_URI", uri);
   }

   /**
    * Returns the newest recorded broadcast of the action, or null if there is none. When an action
    * repeats, the last one's extras are read.
    */
   private Intent received(String action) {
      Intent last = null;
      for (Intent intent : broadcasts) {
         if (intent.getAction().equals("com.ralreria.Cita.AudioCache.broadcast." + action)) {
            last = intent;
         }
      }
      return last;
   }

   /**
    * Also true at once if a matching broadcast was recorded before the call and not cleared since.
    */
   private boolean settleUntil(String action) {
      return host.settle(5000, () -> received(action) != null);
   }

   /**
    * The recorded broadcasts are cleared afterwards, so later waits and checks in a test see only
    * what follows the download.
    */
   private void download(String uri) {
      app.startService(cacheIntent("DOWNLOAD", uri));
      assertTrue(settleUntil("DOWNLOADED"));
      broadcasts.clear();
   }

   /**
    * Null once the service has removed the notification. The tests read that as the download
    * having ended, whether finished or stopped.
    */
   private Notification downloadNotification() {
      return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
              .getNotification(R.id.audio_download_notification);
   }

   @SuppressWarnings("unchecked")
   private AudioCacheService bind() {
      // Calls onBind directly instead of going through bindService. The binder carries a reference
      // to the service, which is unwrapped here.
      return ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent(app, AudioCacheService.class)))
              .serviceReference.get();
   }

   @Test
   public void downloadPutsTheFileInTheCacheFolderAndPlaysIt() {
      // Each entry is a snapshot of the notification taken when a progress broadcast arrives.
      List<Notification> progress = new ArrayList<>();
      // Each progress as the notification shows it, after the service has taken it
      IntentFilter progressFilter = new IntentFilter("com.ralreria.Cita.FileDownloader.broadcast.PROGRESS");
      progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            progress.add(downloadNotification());
         }
      }, progressFilter);
      PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY_DOWNLOADED"), 0);

      app.startService(cacheIntent("DOWNLOAD", BELL)
              .putExtra("com.ralreria.Cita.extra.AUTOPLAY", true)
              .putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT", play));
      assertTrue(settleUntil("DOWNLOADED"));

      File file = new File(cache.getFilePath(BELL));
      // The cached file must be as long as the stub it was fetched from.
      assertEquals(new File("stubs/radio/bell.mp3").length(), file.length());
      assertEquals(cache.cacheMap.getDirectory(), file.getParent());
      assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra("com.ralreria.Cita.extra.TO_PATH"));
      assertEquals(CacheState.DOWNLOADED, cache.getItem(BELL).state);
      assertTrue(cache.isCached(BELL));
      // In the first snapshot the text is the file's name, the maximum is the file's length, and
      // the progress is already above zero.
      Notification shown = progress.get(0);
      assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      assertEquals(file.length(), shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
      assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "PLAY_DOWNLOADED".equals(sent.getAction())));
      // The notification is gone once the download has ended.
      assertNull(downloadNotification());

      // A second request for a cached address is answered with ALREADY_IN_CACHE, and no
      // notification is shown.
      app.startService(cacheIntent("DOWNLOAD", BELL));
      assertTrue(settleUntil("ALREADY_IN_CACHE"));
      assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra("com.ralreria.Cita.extra.TO_PATH"));
      assertNull(downloadNotification());
   }

   @Test
   public void deleteRemovesTheDownloadedFile() {
      download(BELL);
      File file = new File(cache.getFilePath(BELL));

      app.startService(cacheIntent("DELETE", BELL));
      assertTrue(settleUntil("DELETED"));

      assertFalse(file.exists());
      assertEquals(BELL, received("DELETED").getStringExtra("com.ralreria.Cita.extra.FROM_URI"));
      assertFalse(cache.isCached(BELL));
      // The entry is kept, but it goes back to READY.
      assertEquals(CacheState.READY, cache.getItem(BELL).state);
   }

   @Test
   public void savedIndexIsLoadedByANewServiceInstance() {
      download(BELL);
      // Sets a progress the download did not set, to show that such values also survive a save and
      // load.
      cache.updateProgress(BELL, 4200);
      saveAs("audio_cache.dat");
      assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
      CacheItem saved = cache.getItem(BELL);

      restart();
      app.startService(new Intent("com.ralreria.Cita.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
              .putExtra("com.ralreria.Cita.extra.FILENAME", "audio_cache.dat"));
      // LOAD_CACHE registers the map under its file name. The test waits on that static registry,
      // because no broadcast is checked here.
      assertTrue(host.settle(5000, () -> AudioCacheService.getCacheMap("audio_cache.dat") != null));
      // What a screen does once the service is bound
      bind().setActiveCache("audio_cache.dat");

      CacheItem loaded = cache.getItem(BELL);
      // A different object shows the entry was read back from the file, not kept in memory.
      assertNotSame(saved, loaded);
      assertEquals(saved.filename, loaded.filename);
      assertTrue(loaded.pinned);
      assertEquals(4200, loaded.progress);
      assertEquals(CacheState.DOWNLOADED, loaded.state);
   }

   @Test
   public void aChangeMadeWhileASaveRunsIsSavedWhenTheServiceStops() throws Exception {
      bind().setActiveCache("a.dat");
      download(BELL);
      // The end of the download started a save of a.dat: the saver writes it on its own thread.
      host.runStartedServices();
      // Polls the file in real time for up to 5 s, because the saver writes on its own thread and
      // not on the main looper.
      long end = System.currentTimeMillis() + 5000;
      do {
         Thread.sleep(10);
      } while (!fileHolds("a.dat", BELL) && System.currentTimeMillis() < end);
      // A change the service makes before it hears that the save is done.
      cache.setItemState(LIVE, CacheState.QUEUED);
      assertTrue(settleUntil("SAVED"));

      // Stopping has to write the map again, so the change made during the save ends up in a.dat.
      cache.stopSelf();
      assertTrue(host.settle(5000, () -> fileHolds("a.dat", LIVE)));
   }

   /**
    * Whether the cache file holds the key, once the file can be read whole.
    */
   private boolean fileHolds(String filename, String uid) {
      try {
         return AudioCacheMap.read(app, filename).contains(uid);
      } catch (IOException e) {
         return false;
      }
   }

   @Test
   public void cancelStopsARunningDownload() {
      app.startService(cacheIntent("DOWNLOAD", LIVE));
      assertTrue(settleUntil("DOWNLOADING"));
      // The notification can appear after DOWNLOADING, so it is waited for separately.
      assertTrue(host.settle(3000, () -> downloadNotification() != null));
      // Read while the entry exists, so the path can be checked after the cancel.
      String path = cache.getFilePath(LIVE);

      bind().cancelDownload(LIVE);
      assertTrue(host.settle(5000, () -> cache.getItem(LIVE).state == CacheState.CANCELLED));

      assertNull(downloadNotification());
      // The partly downloaded file is removed on cancel.
      assertFalse(new File(path).exists());
   }

   @Test
   public void pageThatIsNoAudioIsRefused() {
      String page = Radio.BASE + "/live/7.html";
      app.startService(cacheIntent("DOWNLOAD", page));
      assertTrue(settleUntil("ERROR"));

      Intent error = received("ERROR");
      assertEquals(page, error.getStringExtra("com.ralreria.Cita.extra.FILE"));
      // The error message names the content type the server sent.
      assertTrue(error.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE").contains("text/html"));
      assertEquals(CacheState.ERROR, cache.getItem(page).state);
      assertFalse(new File(cache.getFilePath(page)).exists());
      assertNull(downloadNotification());
   }

   @Test
   public void deleteOfAnUnknownKeyChangesNothing() {
      download(BELL);
      String unknown = Radio.BASE + "/audio/episode1.mp3";

      app.startService(cacheIntent("DELETE", unknown));
      // The condition never holds, so this runs the full 300 ms and gives the service time to
      // answer if it would. The list stays empty because download() cleared it.
      host.settle(300, () -> false);

      assertTrue(broadcasts.isEmpty());
      assertFalse(cache.containsItem(unknown));
      assertTrue(new File(cache.getFilePath(BELL)).exists());
      assertTrue(cache.isCached(BELL));
   }

   @Test
   public void cachedEntryWhoseFileIsGoneIsDownloadedAgain() {
      download(BELL);
      File file = new File(cache.getFilePath(BELL));
      // The file is deleted behind the service's back while its entry still says DOWNLOADED.
      assertTrue(file.delete());

      app.startService(cacheIntent("DOWNLOAD", BELL));
      assertTrue(settleUntil("DOWNLOADED"));

      assertNull(received("ALREADY_IN_CACHE"));
      assertTrue(file.exists());
   }

   @Test
   public void downloadCancelledBeforeItBeginsCanBeAskedForAgain() throws Exception {
      // The delay is set so that the cancel below comes before the download begins. It goes back
      // to 0 before the second request.
      Radio.delay(500);
      app.startService(cacheIntent("DOWNLOAD", BELL));
      // Hands the DOWNLOAD intent to the service before the cancel is made.
      host.runStartedServices();
      bind().cancelDownload(BELL);
      assertTrue(host.settle(5000, () -> cache.getItem(BELL).state == CacheState.CANCELLED));
      assertNull(received("DOWNLOADED"));
      assertFalse(new File(cache.getFilePath(BELL)).exists());

      Radio.delay(0);
      download(BELL);
      assertTrue(cache.isCached(BELL));
   }

   @Test
   public void downloadAskedForByAnotherCacheFileIsRecordedInIt() throws Exception {
      PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY_DOWNLOADED"), 0);
      AudioCacheService service = bind();
      service.setActiveCache("a.dat");
      service.download(BELL, false, true, play);
      // Switching to b.dat before the download ends shows that the result goes to the file that
      // asked for it.
      service.setActiveCache("b.dat");
      assertTrue(settleUntil("DOWNLOADED"));

      // Read from a.dat on disk. The active map, b.dat, has no entry for BELL.
      CacheItem recorded = AudioCacheMap.read(app, "a.dat").getItem(BELL);
      assertEquals(CacheState.DOWNLOADED, recorded.state);
      assertTrue(recorded.pinned);
      assertTrue(new File(recorded.filename).exists());
      assertFalse(cache.containsItem(BELL));
      assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "PLAY_DOWNLOADED".equals(sent.getAction())));
      assertNull(downloadNotification());
   }

   @Test
   public void screenFileIsMergedIntoTheSharedOneAndDeleted() {
      download(BELL);
      // Both BELL and the queued LIVE go into a.dat.
      cache.setItemState(LIVE, CacheState.QUEUED);
      saveAs("a.dat");

      restart();
      AudioCacheService service = bind();
      service.setActiveCache("audio_cache.dat");
      // Recorded since: it wins over the file's entry
      service.setItemState(LIVE, CacheState.CANCELLED);
      service.mergeAndDeleteCache("a.dat");
      // Waits for both the LOADED broadcast and the deletion of a.dat, because either can come
      // last.
      assertTrue(host.settle(5000, () -> received("LOADED") != null &&
              !app.getFileStreamPath("a.dat").exists()));

      assertEquals("a.dat", received("LOADED").getStringExtra("com.ralreria.Cita.extra.FILENAME"));
      assertTrue(cache.isCached(BELL));
      // The state recorded after the restart, CANCELLED, wins over the QUEUED that a.dat held.
      assertEquals(CacheState.CANCELLED, cache.getItem(LIVE).state);
   }
}
