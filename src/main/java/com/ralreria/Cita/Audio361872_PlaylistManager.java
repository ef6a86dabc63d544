/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * stages such as LOADING, FRESH, EXPANDING or SAVED. setStatus keeps the status both in a field
 * and in shared preferences, so static helpers like getStatus and isLoadingOrExpanding can answer
 * without the service. The last loaded or expanded playlist is held in a static field that expand
 * and save read, so those actions need an earlier successful load or a setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * expander before the intent reaches the worker queue.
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

public class Audio361872_PlaylistManager extends IntentService {

        /**
         * Prepended to each BROADCAST_ACTION_* value when sending, so the error broadcast's action
         * is this prefix followed by broadcast.ERROR; getPrefix hands it to receivers building
         * filters.
         */
        static final String PLAYLIST_MANAGER_PREFIX = "com.ralreria.Cita.Audio361872.PlaylistManager.";
        private static final String PREFS_NAME = "com.ralreria.Cita.Audio361872.PlaylistManager";
        private static final String PREF_STATUS = "STATUS";

        static final String ACTION_LOAD_PLAYLIST = "com.ralreria.Cita.Audio361872.PlaylistManager.action.LOAD";
        static final String ACTION_EXPAND_PLAYLIST = "com.ralreria.Cita.Audio361872.PlaylistManager.action.EXPAND";
        static final String ACTION_SAVE_PLAYLIST = "com.ralreria.Cita.Audio361872.PlaylistManager.action.SAVE";
        static final String ACTION_CANCEL = "com.ralreria.Cita.Audio361872.PlaylistManager.action.CANCEL";

        /**
         * These are suffixes only; no broadcast is sent with one of them alone as its action.
         */
        static final String BROADCAST_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_ACTION_PLAYLIST_ERROR = "broadcast.ERROR";

        static final String EXTRA_FILENAME = "com.ralreria.Cita.PlaylistManager.extra.FILENAME";
        static final String EXTRA_MAX_AGE_MILLISECS = "com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_STATUS = "com.ralreria.Cita.PlaylistManager.extra.STATUS";
        static final String EXTRA_PLAYLIST_ID = "com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID";
        static final String EXTRA_FILES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Static, so it outlives a single service instance; load and expand replace it on success,
         * and expand and save read it as their input.
         */
        private static Playlist currentPlaylist = null;

        /**
         * These fields are written on the worker thread and read on the main thread in onDestroy
         * and onStartCommand, which is why they are volatile.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private volatile Playlist.PlaylistLoader loader = null;
        private volatile Playlist.PlaylistBuilder expander = null;
        /**
         * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
         * service instance.
         */
        private volatile boolean cancelled = false;

        /**
         * Created in onCreate, which runs before any intent is handled, so every send in this
         * class finds it set.
         */
        private LocalBroadcastManager broadcastManager = null;

        public Audio361872_PlaylistManager() {
                super("Audio361872_PlaylistManager");
        }


        /**
         * A max age of 0 turns the freshness check in loadPlaylist off, so an existing file is
         * accepted however old it is.
         */
        static Intent buildLoadIntent(Context ctx, String playlistFile) {
                Intent loadPlaylistIntent = new Intent(Audio361872_PlaylistManager.ACTION_LOAD_PLAYLIST, null, ctx, Audio361872_PlaylistManager.class);
                loadPlaylistIntent.putExtra(Audio361872_PlaylistManager.EXTRA_FILENAME, playlistFile);
                loadPlaylistIntent.putExtra(Audio361872_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
                return loadPlaylistIntent;
        }

    /**
     * Returns the playlist only when the read succeeds and passes the age check; in every other
     * case it returns null, and status explains why, except after a cancel, when status is left at
     * LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from the start of loading.
                long then = System.currentTimeMillis();
                loader.read(this, playlistFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = then - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before then, age exceeds
                    // maxAge and the result is STALE; a timestamp later than then gives a negative
                    // age, which also counts as STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // or sends its broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

        /**
         * Reads the persisted value, so it reflects the last status any instance wrote, even after
         * the service has stopped; it returns UNKNOWN when nothing has been stored.
         */
        static PlaylistStatus getStatus(ContextWrapper ctx) {
                PlaylistStatus result = PlaylistStatus.UNKNOWN;
                SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
                        // valueOf throws IllegalArgumentException if the stored string is not the
                        // name of a PlaylistStatus constant.
                        result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
                }
                return result;
        }

        public static String getPrefix() {
                return PLAYLIST_MANAGER_PREFIX;
        }

        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

    /**
     * Requires a non-null playlist and a non-empty file name; without them, or when the write
     * throws, control falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, but onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(PLAYLIST_MANAGER_PREFIX + BROADCAST_ACTION_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(bcastIntent);
                    // Returning here skips the error handling at the end of the method.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

        /**
         * Sends the current status as the reason, and adds the file name and playlist id only when
         * they are known.
         */
        private void broadcastError(String playlistFile, String
                playlistId) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(
                        PLAYLIST_MANAGER_PREFIX + BROADCAST_ACTION_PLAYLIST_ERROR
                );
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                if (playlistFile != null) {
                        bcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                }
                if (playlistId != null) {
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(bcastIntent);
        }

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * This and the next two helpers read the persisted status, so they work from any
         * ContextWrapper without binding to the service.
         */
        static boolean isExpanding(ContextWrapper ctx) {
                return (getStatus(ctx) == PlaylistStatus.EXPANDING);
        }

        static boolean isLoadingOrExpanding(ContextWrapper ctx) {
                PlaylistStatus status = getStatus(ctx);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper ctx) {
                PlaylistStatus status = getStatus(ctx);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        @Override
        public void onCreate() {
                super.onCreate();
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A load or expansion that is running or pending when the service is destroyed
                // gets flagged, so onHandleIntent's later checks report it as cancelled; a save in
                // progress is left to finish.
                if (status != PlaylistStatus.SAVING && loader != null
                        && (loader.isRunning() || loader.isPending())
                        ) {
                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null && (expander.isRunning() || expander.isPending())) {
                        expander.cancel();
                }
                super.onDestroy();
        }


        @Override
        protected void onHandleIntent(Intent intent) {
                // Runs on the worker thread, one queued intent at a time, so the load, expand and
                // save branches never overlap within a single instance.
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD_PLAYLIST.equals(action)) {
                                // LOADING is written before the file name is checked, so
                                // isLoadingOrExpanding becomes true as soon as the request starts.
                                setStatus(PlaylistStatus.LOADING);

                                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                                // The 86400000 ms (24 h) default applies only when the extra is
                                // missing; buildLoadIntent always supplies 0.
                                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

                                if (playlistFile == null || "".equals(playlistFile)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(playlistFile, null);
                                } else {
                                        Playlist playlist = null;

                                        playlist = loadPlaylist(playlistFile, maxAge);

                                        // Checked after loading, so a cancel that arrives during
                                        // the read discards the result: currentPlaylist is kept
                                        // and receivers get an error broadcast with
                                        // CANCELLED_LOADING.
                                        if (cancelled
                                                || (loader != null && loader.isCancelled())
                                                || (expander != null && expander.isCancelled())
                                                ) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(playlistFile, null);
                                        } else if (playlist != null) {
                                                if (playlist != null) {
                                                        Intent bcastIntent = new Intent();
                                                        bcastIntent.setAction(PLAYLIST_MANAGER_PREFIX + BROADCAST_ACTION_PLAYLIST_LOADED);
                                                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The static playlist is replaced only on this
                                                        // success path.
                                                        currentPlaylist = playlist;
                                                        bcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                                                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                        broadcastManager.sendBroadcast(bcastIntent);
                                                }
                                        } else {
                                                // The attached status gives the cause, for example
                                                // STALE, NOT_FOUND or ERROR_LOADING.
                                                Intent bcastIntent = new Intent();
                                                bcastIntent.setAction(PLAYLIST_MANAGER_PREFIX + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                                                bcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                                                broadcastManager.sendBroadcast(bcastIntent);
                                        }
                                }
                        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);

                                Playlist playlist = null;

                                // Works from a local copy, so a concurrent setCurrentPlaylist
                                // cannot swap the source playlist partway through.
                                Playlist current = currentPlaylist;
                                if (current != null) {
                                        String id = current.id;
                                        // All four array ids must be supplied; the default of 0
                                        // names no resource, so getStringArray would throw
                                        // Resources.NotFoundException.
                                        int filePaths = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        int trackTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        int trackDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                        String file = intent.getStringExtra(EXTRA_FILENAME);
                                        // Saving is requested only when the flag is set and the
                                        // name is not empty; a null name passes this test, and
                                        // savePlaylist then reports ERROR_SAVING.
                                        boolean saveAfterExpand = (!"".equals(file)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                                        // A cancel that arrived before expansion began ends the
                                        // request here, with no tracks built.
                                        if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, current.id);
                                                return;
                                        } else if (current != null) {
                                                Resources res = getResources();
                                                if (res != null) {
                                                        // Copies id, name and image from the current
                                                        // playlist so only the track list changes.
                                                        expander = new Playlist.PlaylistBuilder(current.id, current.title);

                                                        if (expander != null) {
                                                                String[] files = res.getStringArray(filePaths);
                                                                String[] titles = res.getStringArray(trackTitles);
                                                                String[] descriptions = res.getStringArray(trackDescriptions);
                                                                String[] types = res.getStringArray(trackTypes);

                                                                // The image URL is copied by hand, since the builder
                                                                // is given only the id and title.
                                                                expander.imageUrl = current.imageUrl;

                                                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                                                        }
                                                }
                                        }

                                        // Checked first, so a builder cancelled during addTracks
                                        // or build is reported as cancelled even if it produced a
                                        // playlist.
                                        if (expander != null && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, id);
                                        } else if (playlist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // AudioService gets the expanded playlist before the
                                                // broadcast goes out and before currentPlaylist is
                                                // replaced.
                                                AudioService.onPlaylistExpanded(playlist);

                                                if (playlist != null) {
                                                        Intent bcastIntent = new Intent();
                                                        bcastIntent.setAction(PLAYLIST_MANAGER_PREFIX + BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                        currentPlaylist = playlist;
                                                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                        broadcastManager.sendBroadcast(bcastIntent);
                                                }

                                                // The save runs after the EXPANDED broadcast, so
                                                // receivers see EXPANDED first and then SAVED or an
                                                // error.
                                                if (saveAfterExpand) {
                                                        savePlaylist(playlist, file);
                                                }
                                        } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, id);
                                        }
                                } else {
                                        // Reached when nothing has been loaded or set, so the
                                        // error broadcast carries neither a file name nor an id.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                                // With a null playlist or an empty file name, savePlaylist moves
                                // this status straight to ERROR_SAVING without setting SAVING
                                // again.
                                setStatus(PlaylistStatus.SAVING);

                                Playlist current = currentPlaylist;
                                String file = intent.getStringExtra(EXTRA_FILENAME);

                                savePlaylist(current, file);
                        } else if (ACTION_CANCEL.equals(action)) {
                        }
                }
        }

        /**
         * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
         * worker is still busy with an earlier request.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
           String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                        // Stays set for the loader and expander of any request that is still
                        // queued, which then reports cancellation.
                        cancelled = true;
                        if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
            // Stopping the service triggers onDestroy, which flags any loader or expander that is
            // still running.
            stopSelf();
        }
    }
                // The CANCEL intent is still queued, but its branch in onHandleIntent does
                // nothing.
                return super.onStartCommand(intent, flags, startId);
        }
}
