/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the job by intent action in onHandleIntent. Each step records a PlaylistStatus
 * in the volatile field and also in a private SharedPreferences file, so the static helpers such
 * as isLoadingOrExpanding can read progress from any context without a service instance. Results
 * go out as local broadcasts that carry the filename or playlist id. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist must come before them. A cancel intent is caught in onStartCommand, before it
 * is queued, so it can reach a job that is already running.
 */
package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361871_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST = "com.ralreria.Cita.Audio361871.PlaylistManager.action.LOAD";
    /**
     * Returned by getPrefix; the action and broadcast constants begin with this text but spell it
     * out in full.
     */
    private static final String PREFIX = "com.ralreria.Cita.Audio361871.PlaylistManager.";
    public static final String ACTION_EXPAND_PLAYLIST = "com.ralreria.Cita.Audio361871.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.ralreria.Cita.Audio361871.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralreria.Cita.Audio361871.PlaylistManager.action.CANCEL";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    public static final String STATUS = "STATUS";
    public static final String PLAYLIST_LOADED = "com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use the shorter "com.ralreria.Cita.PlaylistManager." prefix, without the
     * Audio361871 segment the actions use.
     */
    public static final String EXTRA_STATUS = "com.ralreria.Cita.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ralreria.Cita.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives any one service instance and is shared with callers; it is replaced
     * only by an uncancelled load, a successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Hold the running job so that onStartCommand and onDestroy can cancel it; loader is reused
     * both to read and to write.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * IntentService needs a worker thread name; UNKNOWN is set here only in memory, and nothing is
     * persisted until the first setStatus.
     */
    public Audio361871_PlaylistManager() {
        super(Audio361871_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio361871_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
        // accepted; an intent without this extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on failure, cancellation, a stale file or a missing file, and sets the matching
     * status; on a plain cancel it sets none, so the status stays LOADING until onHandleIntent
     * marks it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        final long rightNow;
        long ageInMilliSecs;
        // Stored in the field before reading so that a cancel from onStartCommand can reach the
        // read in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                rightNow = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    ageInMilliSecs = rightNow - loader.timestamp;
                    // Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, which exceeds the limit, so the result is STALE; a timestamp
                    // in the future makes the age negative and is also STALE; a maxAge of 0 or
                    // less skips the check.
                    if (maxAgeInMillisecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before returning, even though onHandleIntent may
                        // still treat the load as cancelled and leave currentPlaylist unchanged.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This file name must match the one setStatus writes to, or the stored status would never
        // be seen.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralreria.Cita.Audio361871.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the playlist is wrapped in a loader, written, and PLAYLIST_SAVED is sent with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel intent sent during the write reaches this
            // writer; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                ;
            } else {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then commit writes the value synchronously, so static readers on
     * other threads see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralreria.Cita.Audio361871.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this;
     * filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before onStartCommand and onHandleIntent, both of which
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted, but a running or pending load and any running or
        // pending expansion are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                final String filename;
                final long maxAgeInMillisecs;
                // Persisted before the read starts, so isLoadingOrExpanding reports true for its
                // whole length.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*3600*1000 is 86,400,000 ms, one day; it is computed in int,
                // fits, and is widened to long.
                maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
                if (filename == null  || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of the three cancel flags overrides whatever loadPlaylist set and
                    // returned, even if a playlist was read.
                    if (cancelled == true  ||
                            (loader != null && loader.isCancelled() == true)  ||
                            (expander != null && expander.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // success
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                        } else {
                            // error
                            Intent failIntent = new Intent();
                            failIntent.setAction(PLAYLIST_NOT_LOADED);
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason for the failure, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            failIntent.putExtra(EXTRA_STATUS, status.name());
                            failIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String playlistId;
                final String filename;
                final boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlist = null;
                Resources resources;
                String[] files, titles, descriptions, trackTypes;
                playlist = currentPlaylist;
                // Expansion builds on the playlist already in memory; without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Missing ids default to 0, which is not a valid resource id, so callers must
                    // supply all four or getStringArray throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, since "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                            "".equals(filename) == false  &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work, so a cancel that has already arrived skips the
                    // build entirely.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null  &&  (resources = getResources()) != null) {
                        // The new playlist keeps the old id and title and copies description,
                        // language, category and imageUrl; its tracks come from the four parallel
                        // string arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.language = playlist.language;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;
                            // actually expand the playlist
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after build, since a cancel can arrive while tracks are being added.
                    if (expander != null  && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // success
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and
                            // PLAYLIST_EXPANDED is broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                            // Runs on the same worker thread after the success broadcast, so the
                            // status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                String filename;
                Playlist playlist;
                // Saves whatever currentPlaylist holds at this moment; the intent only supplies
                // the filename.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling any job still running or
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
