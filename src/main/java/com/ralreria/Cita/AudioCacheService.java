/*
 * Keeps an in-memory audio cache map tied to a named cache file, starts audio downloads through
 * FileDownloader, and tracks their outcome through local broadcasts. Four inner receivers listen
 * to the downloader, saver, loader and updater services and update item states, the
 * pending-download set, the active-download count and the foreground progress notification. Saving
 * and loading are handed to AudioCacheSaver and AudioCacheLoader by file name, with savingFilename
 * and loadingFilename matching each result to its request and dropping duplicate requests. Changes
 * are tracked by comparing lastChangeTime with lastSaveTime, and a save starts whenever the
 * active-download count falls back to zero and again in onDestroy. A static registry maps file
 * names to cache maps and is filled before a save or load is started.
 */
package com.ralreria.Cita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralreria.Cita.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query at the end of the class forwards to the live cacheMap and returns a
 * fixed fallback once that map has been cleared in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Local broadcast manager
    LocalBroadcastManager broadcastManager;
    /**
     * Obtained in onCreate, where it also creates the notification channel. The PROGRESS handler
     * uses it to repost the download notification.
     */
    private NotificationManager notificationManager;


    /**
     * Name of the cache file that the live cacheMap belongs to. Downloads are tagged with it, and
     * broadcasts compare against it to decide whether they concern the current cache. It stays
     * empty until setActiveCache or setCurrentCache assigns a name.
     */
    private String currentFilename = "";
    /**
     * A cache file waiting to be loaded once the running save, cancel or error result arrives. It
     * is cleared as soon as that load is requested.
     */
    private String nextFilename = "";

    /**
     * File name of the save in flight, or empty. It is null only until onCreate resets it. Only
     * saver broadcasts whose file name equals this value are acted on.
     */
    private String savingFilename;
    /**
     * File name of the load in flight, or empty. loadCache uses it to skip a repeated request for
     * the same file, and the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND and ERROR
     * results.
     */
    private String loadingFilename;

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Adds or replaces the map for a file name, or removes that entry when the map is null. A null
     * or empty name is ignored. The concurrent map is created on the first call, so lookups made
     * before then return null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Looks up a registered cache map with a given file name
     *
     * @param filename the file name
     * @return audio cache map, or null if there isn't any
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * The map every API call and receiver works on. The constructor creates it without a status
     * listener, onCreate attaches itemListener (or replaces the DEFAULT_MAP), and onDestroy sets
     * it to null, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Millisecond timestamps taken from System.currentTimeMillis. hasUnsavedChanges compares
     * lastChangeTime against lastSaveTime, and savingTime holds the start time of the save in
     * progress until the saver confirms it.
     */
    private long lastSaveTime;
    private long savingTime;
    private long lastChangeTime;
    /**
     * Saves under currentFilename. While no current file is set, the name is empty and startSaving
     * ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    // Number of downloads keeping the service in the foreground
    private int activeDownloads;

    /**
     * Writes a notfound_ flag for the file into the service's private preferences.
     * mergeAndDeleteCache reads the same key and skips any file carrying it. apply() writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, since the intent carries
     * only the name. A second request for the file already being saved is dropped. A request for a
     * different file replaces savingFilename, so a later SAVED for the earlier file no longer
     * matches and is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, cacheMap);
                    intent.putExtra("com.ralreria.Cita.extra.FILENAME", filename);
                    savingFilename = filename;
                    // The start time is recorded here rather than on completion, so that
                    // lastSaveTime does not cover changes made while the save runs.
                    savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * This makes cacheFile current. A registered map for it is reused and takes over the
     * listeners. Otherwise a new empty map is registered and loaded from disk. With merge, the
     * entries of the previous map are merged into the reused one.
     */
    private void setCurrentCache(String cacheFile, boolean merge) {
        AudioCacheMap currentCache = AudioCacheService.getCacheMap(cacheFile);
        // With no registered map, a fresh map is built, wired to both listeners, registered and
        // then loaded. When the LOADED broadcast arrives, setCurrentCache runs again and finds
        // this registered map.
        if (currentCache == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = itemListener;
            AudioCacheService.registerCacheMap(cacheFile, this.cacheMap);
            this.loadCache(cacheFile);
        }
        else {
            currentCache.mapListener = mapListener;
            currentCache.statusListener = itemListener;
            if (merge) {
                // The identity check keeps a map from being merged into itself. When the
                // registered map is already the live one, merging is skipped.
                if (this.cacheMap != null && currentCache != this.cacheMap) {
                    currentCache.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = currentCache;
        }
        // currentFilename changes only after the map switch, so broadcasts tagged with the new
        // name are compared against the map that now serves it.
        currentFilename = cacheFile;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so equal timestamps count as saved. Both fields start at zero,
        // which means a new service reports no unsaved changes until a status change or load
        // stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so every PROGRESS update changes the same builder instead of creating
     * a new notification. The "audio_cache" channel it names is created in onCreate on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Keys of downloads that are queued or running
    private Set<String> pendingDownloads;
    /**
     * Resets the set to null when it empties. addPending and isPending both treat null as empty.
     */
    private void removeFromPending(String uid) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uid);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet keeps each key once, so adding a key that is already pending changes nothing.
     */
    private void addPending(String uid) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uid);
    }

    /**
     * Saves the live map under the given name, even when that name is not currentFilename.
     * SAVE_CACHE can therefore write the current entries to any file it names.
     */
    private void saveCache(String cacheFile) {
        startSaving(cacheFile, cacheMap);
    }

    /**
     * Sends a generic error with an empty FILE extra, meaning the error is not tied to a
     * particular item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Cita.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Cita.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses startService rather than a foreground start, unlike saving. A request for the file
     * already loading is skipped, so repeated LOAD_CACHE intents do not start duplicate loads.
     */
    void loadCache(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (!cacheFile.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ralreria.Cita.extra.FILENAME", cacheFile);
                loadingFilename = cacheFile;
                startService(intent);

                // The queued next cache is being loaded now
                if (cacheFile.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * These setters forward to the live map and do nothing once onDestroy has cleared it.
     */
    public void updateProgress(String uid, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(uid, value);
        }
    }

    public void setItemState(String uid, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uid, state);
        }
    }

    /**
     * Announces a completed download together with the path it was written to. Both the downloader
     * receiver and the updater receiver use it.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Cita.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Cita.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralreria.Cita.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks a file as downloaded or removed
     *
     *
     * @param uid the key of the file
     * @param flag the flag to toggle
     */
    public void setItemFlag(String uid, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uid, flag);
        }
    }

    /**
     * A listener for caching progress changes
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The actions are tested one after another, but an intent carries a single action, so at most
     * one branch runs. Apart from DOWNLOADED, each branch acts only when the broadcast is tagged
     * with the current cache file or the key exists in the live map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.ralreria.Cita.extra.AUDIO_CACHE_FILENAME");
            // A download is tagged with currentFilename when it starts. Suppose it starts under
            // "a" and the service then switches to "b": the broadcast still carries "a", so
            // forCurrent is false and only a matching key in the live map lets the branches act.
            boolean forCurrent = (cacheFilename != null
                    && cacheFilename.equals(currentFilename));

            if ("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralreria.Cita.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                        // The key becomes pending here as well as in download, so isPending can
                        // later credit its end against activeDownloads.
                        addPending(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralreria.Cita.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.ralreria.Cita.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralreria.Cita.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                        // The autoplay intent supplied with the download is fired once the file is
                        // in place. If that intent has been cancelled, the exception is swallowed
                        // and the rest of the handling continues.
                        if (intent.getBooleanExtra("com.ralreria.Cita.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore;
                                }
                            }
                        }

                        // The count is reduced only for downloads this service counted. For
                        // example, a download of "x" starts under "a", giving a count of 1 with
                        // "x" pending. After a switch to "b", DOWNLOADED for "a" has forCurrent
                        // false, but "x" is pending, so the count drops to 0, a save starts and
                        // the notification is removed.
                        boolean decreaseActiveDownloads = (
                                forCurrent || isPending(fromUri)
                        );
                        // Removal must follow the isPending test above; done earlier, that test
                        // would always see false.
                        removeFromPending(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (decreaseActiveDownloads) {
                            // Clamped at zero so that a surplus end event cannot drive the count
                            // negative and block the next zero crossing. At zero,
                            // stopForeground(true) also removes the progress notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save changes
                                saveIfChanged();

                                // Hide the notification
                                stopForeground(true);
                            }
                        }
                    }
                }

                // A file downloaded for a cache other than the current one is handed to
                // AudioCacheUpdater. This also happens when the key was not found in the live map.
                // All four values must be non-empty, or the hand-off is skipped.
                if (!forCurrent) {
                    // Ask a background service to put item in the other cache
                    String downloadedPath = intent.getStringExtra("com.ralreria.Cita.extra.TO_PATH");
                    if (
                        cacheFilename != null && !cacheFilename.isEmpty() &&
                        fromUri != null && !fromUri.isEmpty() &&
                        downloadedPath != null && !downloadedPath.isEmpty()
                    ) {
                        Intent updaterIntent = new Intent("com.ralreria.Cita.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            Bundle existingExtras = intent.getExtras();
                            // Every extra of the incoming broadcast is copied, including the
                            // autoplay fields, before the three explicit extras are set over them.
                            updaterIntent.putExtras(existingExtras);
                        }
                        updaterIntent.putExtra("com.ralreria.Cita.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.ralreria.Cita.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ralreria.Cita.extra.PATH", downloadedPath);
                        // The updater's SAVED, CANCELLED or ERROR reply is handled by
                        // AudioCacheUpdaterReceiver, which ends the download if it is still
                        // pending.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.ralreria.Cita.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.contains(fromUri)) {
                        long transferred = intent.getLongExtra("com.ralreria.Cita.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralreria.Cita.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.ralreria.Cita.extra.TO_PATH");
                        // The notification shows only the last path segment. "/a/b/c.mp3" becomes
                        // "c.mp3". A backslash is used as the separator only when there is no
                        // slash, and a path with neither separator is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            fileName = filePath;
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileName = filePath.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) transferred, false)
                                .build();
                        // Posting under the same id that startForeground used replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ralreria.Cita.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheState.CANCELLED);

                        // Uses the same rule as DOWNLOADED: only a counted download reduces
                        // activeDownloads, and the pending key is removed before the count is
                        // checked.
                        if (forCurrent || isPending(fromUri)) {
                            removeFromPending(fromUri);
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save changes
                                saveIfChanged();

                                // Hide the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ralreria.Cita.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String fromUri = intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheState.ERROR);

                        String message = intent.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the item key. Otherwise
                        // the generic error without a file is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        }
                        else {
                            broadcastError();
                        }

                        if (forCurrent || isPending(fromUri)) {
                            removeFromPending(fromUri);
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save changes
                                saveIfChanged();

                                // Hide the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A listener for saving progress changes
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update the save timestamp and broadcast it
            if ("com.ralreria.Cita.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only when the saver confirms. A cancelled or failed save
                    // therefore leaves the changes marked as unsaved. It is the time the save
                    // began, so changes made while it ran stay unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralreria.Cita.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralreria.Cita.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        // loadCache clears nextFilename only when it actually starts a load.
                        // Clearing it here as well drops the queued name even when that load was
                        // skipped because the file was already loading.
                        nextFilename = "";
                    }
                }
            }

            // Clear saving filename
            if ("com.ralreria.Cita.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            // Clear saving filename
            if ("com.ralreria.Cita.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }

    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A listener for loading progress changes
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Load the resulting file and update timestamps
            if ("com.ralreria.Cita.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE", false)) {
                        boolean deletedFile = false;
                        // The merge needs a map registered under the other file name. The live map
                        // is merged into that map, which then becomes the live map and is
                        // re-registered under currentFilename. Its file is deleted, it is flagged
                        // not-found and its registry entry is removed. With no registered map,
                        // nothing changes and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.mapListener = mapListener;
                                    cacheMap.statusListener = itemListener;
                                    if (cacheMap != AudioCacheService.this.cacheMap) {
                                        if (AudioCacheService.this.cacheMap != null) {
                                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are expected to be.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    // Delete the merged cache file
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Mark file as "not found"
                                markNotFound(AudioCacheService.this, filename);

                                // Deregister the cache
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                deletedFile = true;
                            }
                        }

                        if (deletedFile) {
                            // The merged entries now belong to the current file, so lastChangeTime
                            // is stamped to make the next saveIfChanged write them under
                            // currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        setCurrentCache(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        // The freshly loaded state counts as a change, so the next saveIfChanged
                        // writes it back out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            // Clear loading filename
            if ("com.ralreria.Cita.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // Report a missing cache file
            if ("com.ralreria.Cita.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                // For a merge request, the missing file is flagged so that mergeAndDeleteCache
                // skips it from then on. A normal load reports an error only if the missing file
                // is the one being loaded.
                if (intent.getBooleanExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Clear loading filename
            if ("com.ralreria.Cita.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored, which leaves loadingFilename
                // untouched for those.
                if (!intent.getBooleanExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE", false) &&
                    filename != null && filename.equals(loadingFilename)
                ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives delete results reported by the map and turns them into a DELETED broadcast or an
     * error message naming the path. onDestroy detaches it from the map.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String fileUid, String filePath, boolean success) {
            if (success) {

                // Broadcast the deletion
                broadcastDeleted(fileUid, filePath);

            }
            else {

                // Broadcast file deletion error
                broadcastErrorMessage(fileUid, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * A listener for updating progress changes
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralreria.Cita.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uid = intent.getStringExtra("com.ralreria.Cita.extra.KEY");
                if (uid != null && uid.length() > 0) {
                    String filePath = intent.getStringExtra("com.ralreria.Cita.extra.PATH");
                    if (intent.getBooleanExtra("com.ralreria.Cita.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore;
                            }
                        }
                    }
                    // Pending here means the downloader receiver did not match the key in the live
                    // map, so the end of this download has not yet been counted. Removing it
                    // before the decrement keeps the count in step.
                    if (isPending(uid)) {
                        removeFromPending(uid);
                        broadcastDownloaded(uid, filePath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save changes
                            saveIfChanged();

                            // Hide the notification
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uid, filePath);
                    }
                }
            }

            // Stop tracking the pending download
            if ("com.ralreria.Cita.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uid = intent.getStringExtra("com.ralreria.Cita.extra.KEY");
                if (uid != null && uid.length() > 0) {
                    // CANCELLED and ERROR only release a pending download. No broadcast is sent
                    // for them.
                    if (isPending(uid)) {
                        removeFromPending(uid);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save changes
                            saveIfChanged();

                            // Hide the notification
                            stopForeground(true);
                        }
                    }
                }
            }

            // Stop tracking the pending download
            if ("com.ralreria.Cita.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uid = intent.getStringExtra("com.ralreria.Cita.extra.KEY");
                if (uid != null && uid.length() > 0) {
                    if (isPending(uid)) {
                        removeFromPending(uid);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save changes
                            saveIfChanged();

                            // Hide the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * A listener for status changes of individual cache items
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to the live map in onCreate and setCurrentCache. Every item state change stamps
     * lastChangeTime, which marks the cache unsaved, then broadcasts STATUS_CHANGE with the enum
     * name and forwards the change.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uid, CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ralreria.Cita.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralreria.Cita.extra.STATUS", newStatus.name());
            intent.putExtra("com.ralreria.Cita.extra.FILE", uid);

            // Broadcast item status change
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uid, newStatus);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so mapListener is already set when this
     * map is built. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification must name an existing channel, so "audio_cache" is
        // created here with low importance before any download notification is posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel("audio_cache", description, NotificationManager.IMPORTANCE_LOW);
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // A map that is null or is the shared DEFAULT_MAP is replaced with a private one before
        // itemListener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Listen for file downloader progress changes
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralreria.Cita.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ralreria.Cita.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralreria.Cita.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralreria.Cita.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Listen for audio cache saving broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ralreria.Cita.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralreria.Cita.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralreria.Cita.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting to empty here means no stale save name can match an incoming SAVED
                // broadcast.
                savingFilename = "";
            }
        }

        // Listen for audio cache loading broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ralreria.Cita.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralreria.Cita.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralreria.Cita.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralreria.Cita.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Listen for audio cache updating broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ralreria.Cita.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralreria.Cita.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralreria.Cita.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.ralreria.Cita.AudioCache.action.START")) {
        }
        else if (action.equals("com.ralreria.Cita.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && (
                currentFilename != null && currentFilename.length() > 0
            )) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true. Without
            // it, the save always runs.
            if (!intent.getBooleanExtra("com.ralreria.Cita.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.ralreria.Cita.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralreria.Cita.extra.FILENAME");
            // Uses the same fallback to currentFilename as SAVE_CACHE. loadCache ignores an empty
            // name.
            if ((filename == null || filename.length() == 0) && (
                currentFilename != null && currentFilename.length() > 0
            )) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.ralreria.Cita.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.ralreria.Cita.AudioCache.action.DOWNLOAD")) {
            download(
                intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI"),
                intent.getBooleanExtra("com.ralreria.Cita.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ralreria.Cita.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.ralreria.Cita.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.ralreria.Cita.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Stop listening for file downloader progress changes
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Stop listening for audio cache saving broadcasts
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Stop listening for audio cache loading broadcasts
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Stop listening for audio cache updating broadcasts
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to start before cacheMap is nulled, because startSaving registers the map
        // in the static registry and needs it non-null. The registry entry keeps the map reachable
        // for the saver afterwards.
        saveIfChanged();

        // Clear the cache map
        if (cacheMap != null) {
            // Remove listeners
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Synchronize the cache map with a given disk cache file
     *
     * @param cacheFile      the disk cache
     */
    public void setActiveCache(String cacheFile) {
        // The cases are: the same file does nothing; with no current file, the new file is adopted
        // with merge, folding the unnamed map into any map registered for it; otherwise the old
        // map is registered and saved under its name and the new file becomes current without
        // merge. The last path also runs when cacheMap is null.
        if (cacheFile.length() > 0) {
            if (this.cacheMap != null) {
                if (!cacheFile.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCacheMap(currentFilename, this.cacheMap);
                        saveCache(currentFilename);
                    }
                    else {
                        setCurrentCache(cacheFile, true);
                        return;
                    }
                }
                else {
                    return;
                }
            }
            setCurrentCache(cacheFile, false);
        }
    }


    /**
     * An enqueued or active download check
     *
     * @param uid the UID of the item in question
     * @return true if in queue, false otherwise
     */
    boolean isPending(String uid) {
        return pendingDownloads != null &&
                uid != null && pendingDownloads.contains(uid);
    }

    /**
     * The public interface
     */

    @Override
    public boolean enqueueDownload(String uid) {
        // Queues without overwrite, autoplay or a pending intent.
        return download(uid, false, false, null);
    }

    @Override
    public boolean download(String uid, boolean overwrite, boolean openAsap, PendingIntent pendingIntent) {
        if (isPending(uid)) {
            return true;
        }

        if (cacheMap != null && uid != null && uid.length() > 0) {
            if (!overwrite && cacheMap.isCached(uid)) {
                String filePath = cacheMap.getFilePath(uid);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setState(uid, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.ralreria.Cita.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralreria.Cita.extra.FROM_URI", uid);
                    intent.putExtra("com.ralreria.Cita.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CachePreferences.isCachingAllowed()) {
                // Show "Downloading" progress notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up only for a download that is started, so every path that ends
                // a download has a matching decrement to balance it.
                ++activeDownloads;
                // The notification enters the foreground before the download starts, so it is
                // shown while the download runs. The PROGRESS handler later updates it under the
                // same id.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setState(uid, CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The path is created and stored in the map before the intent is built, and the
                // intent then reads it back from the map.
                String filePath = cacheMap.createFilePath(uid);
                cacheMap.setPath(uid, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralreria.Cita.extra.FROM_URI", uid);
                intent.putExtra("com.ralreria.Cita.extra.TO_PATH", cacheMap.getFilePath(uid));
                intent.putExtra("com.ralreria.Cita.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", openAsap);
                // Tagging with currentFilename lets the receivers later work out forCurrent. A
                // cache switch during the download reroutes the result through AudioCacheUpdater.
                intent.putExtra("com.ralreria.Cita.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralreria.Cita.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader request always carries OVERWRITE false. The overwrite argument
                // only decides whether the cached-file check above is skipped.
                intent.putExtra("com.ralreria.Cita.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralreria.Cita.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        
                startService(intent);
                // Marked pending immediately, so a second call for the same key returns true
                // before any DOWNLOADING broadcast arrives.
                addPending(uid);
                return true;
            }
        }
        return false;
    }

    /**
     * A broadcast helper for when an item has been deleted
     *
     * @param fileUid the file UID deleted
     * @param pathName the file path deleted
     */
    void broadcastDeleted(String fileUid, String pathName) {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Cita.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Cita.extra.FROM_URI", fileUid);
        intent.putExtra("com.ralreria.Cita.extra.TO_PATH", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A broadcast helper for when a cache file has been loaded
     *
     * @param filename the cache file name
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Cita.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Cita.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A broadcast helper for when loading or saving a cache has been cancelled
     *
     * @param filename the cache file name
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralreria.Cita.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Cita.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void cancelDownload(String uid) {
        if (cacheMap != null && uid != null && uid.length() > 0) {
            CacheState currentState = cacheMap.getState(uid);
            if (currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.ralreria.Cita.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralreria.Cita.extra.FROM_URI", uid);
                intent.putExtra("com.ralreria.Cita.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralreria.Cita.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteFromCache(final String fileUid) {
        if (cacheMap != null && fileUid != null && fileUid.length() > 0 && CachePreferences.isCachingAllowed() && cacheMap.isCached(fileUid)) {
            final String filePath = cacheMap.getFilePath(fileUid);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {

                    // Delete a cached file
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if (success) {

                                // Set as deleted and broadcast it
                                cacheMap.setFlag(fileUid, false);
                                cacheMap.setState(fileUid, CacheState.READY);
                                broadcastDeleted(fileUid, filePath);

                            }
                            else {

                                // Broadcast file deletion error
                                broadcastErrorMessage(fileUid, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                }
                else {

                    // File is already gone: just mark as deleted
                    cacheMap.setFlag(fileUid, false);
                    cacheMap.setState(fileUid, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A broadcast helper for when there has been an error deleting a file
     *
     * @param fileUid the file UID
     * @param errorMessage the error message
     */
    void broadcastErrorMessage(String fileUid, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.ralreria.Cita.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.ralreria.Cita.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("com.ralreria.Cita.extra.FILE", fileUid);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Skips the current file and any file previously flagged as not found. Otherwise the loader
     * runs with MERGE_AND_DELETE, and its LOADED or FILE_NOT_FOUND reply is handled in
     * AudioCacheLoaderReceiver.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && !filename.equals(currentFilename)) {
            boolean isMissing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMissing = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isMissing) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ralreria.Cita.extra.FILENAME", filename);
                intent.putExtra("com.ralreria.Cita.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public CacheItem getItem(String uid) {
        if (cacheMap != null) {
            return cacheMap.getItem(uid);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean containsItem(String uid) {
        if (cacheMap != null) {
            return cacheMap.contains(uid);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isCached(String uid) {
        if (cacheMap != null) {
            return cacheMap.isCached(uid);
        }
        else {
            return false;
        }
    }

    @Override
    public String getFilePath(String uid) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uid);
        }
        else {
            return "";
        }
    }
}
