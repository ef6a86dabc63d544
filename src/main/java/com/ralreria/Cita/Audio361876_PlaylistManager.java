/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a file into a playlist, EXPAND
 * builds a larger playlist from the shared current playlist plus four string-array resources, and
 * SAVE writes the current playlist to a file. The current playlist is held in a static field, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Each status change is written
 * to shared preferences, so other components can poll it through readStatus and the is… helpers.
 * Outcomes are sent as local broadcasts. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service.
 */
package com.ralreria.Cita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361876_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why it is volatile. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND. CANCEL and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent. It is checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value given to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so every broadcasting method relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance in the process. It is replaced after each
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio361876_PlaylistManager() {
        super("Audio361876_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file. The maximum age is
     * set to zero, so the file is loaded regardless of when it was last modified.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ralreria.Cita.Audio361876.PlaylistManager.action.LOAD", null, context, Audio361876_PlaylistManager.class);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
        // Without this extra, onHandleIntent defaults to 86400000 ms, and a file whose loader
        // timestamp is older than that would come back STALE.
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // Loads a Playlist from the given filename.
    private Playlist loadPlaylist(String filename, long max_age_in_millis) {

        // Create Loader object
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist resultPlaylist=null;

        try {

            // Load the Playlist specified by filename
            long timeNowMillis = System.currentTimeMillis();
            // The time is taken before the read, so a slow read does not count toward the file's
            // age. FileNotFoundException and IOException are handled below.
            loader.read(this, filename);

            // When the load ends cancelled, no status is set here and null is returned. The status
            // stays LOADING until onHandleIntent sees the cancellation; a failure is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: now=1000000 and timestamp=900000 give diff=100000. That passes a max
                // age of 86400000 but is STALE under 50000. A negative diff, meaning a timestamp
                // in the future, is also STALE.
                long diff = timeNowMillis - loader.timestamp;
                if (max_age_in_millis > 0) {
                    if (diff < 0 || diff > max_age_in_millis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // AudioService is notified here, before onHandleIntent runs its cancellation check
                // and makes this the current playlist.
                resultPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(resultPlaylist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null covers stale, cancelled, failed and missing files. onHandleIntent tells these cases
        // apart by the status field.
        return resultPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running. It returns UNKNOWN when the key is absent. Enum valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final String PLAYLIST_MANAGER_STATUS = "STATUS";

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralreria.Cita.Audio361876.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
            String statusText = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called from the worker thread after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the playlist is
     * wrapped in a new loader and written, and the outcome is broadcast. Status stays SAVING
     * during the write, so onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent bIntent = new Intent();
                bIntent.setAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bIntent);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, then commits the name to the same preferences file that
     * readStatus uses. commit writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        final String PLAYLIST_MANAGER_STATUS = "STATUS";

        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences("com.ralreria.Cita.Audio361876.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name always comes from the field. The filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * This and the two helpers below read the persisted value, so they report the last state the
     * service wrote, even after it stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This is the common prefix of the action and broadcast strings only. Extras use
     * "com.ralreria.Cita.PlaylistManager." without the Audio361876 part.
     */
    public static String getPrefix() {
        return "com.ralreria.Cita.Audio361876.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so an in-progress write is not marked CANCELLED.
        // Otherwise cancellation is done by setting the loader's state directly.
        if (this.status != PlaylistStatus.SAVING) {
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
        // IntentService can deliver a null intent, for example when the service is restarted by
        // the system.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.ralreria.Cita.Audio361876.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before validation, so each later branch overwrites it with a final
            // status.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
            // A missing max-age extra means 86400000 ms.
            final long max_age_in_millis = intent.getLongExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist resultPlaylist = loadPlaylist(filename, max_age_in_millis);

            // A CANCEL that arrives after the load finished still discards the result, and the
            // current playlist is not replaced. The expander check also sees a builder left by an
            // earlier EXPAND on this instance.
            if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (resultPlaylist != null) {
                if (resultPlaylist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio361876_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                    bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
                    bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
            } else {
                // The status carried here can only be STALE, NOT_FOUND or ERROR_LOADING, because
                // cancellation returned above. Receivers use it to tell why the load failed.
                Intent bIntent = new Intent();
                bIntent.setAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS", this.status.name());
                bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bIntent);
            }
        } else if ("com.ralreria.Cita.Audio361876.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist resultPlaylist = null;

            String playlistID=null;
            // This local shadows the static field of the same name.
            Playlist currentPlaylist = Audio361876_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
                playlistID= currentPlaylist.id;
                // A missing id extra gives 0, which is never a valid resource id, so
                // getStringArray below throws Resources.NotFoundException.
                int filesID = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesID = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsID = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesID = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
                // Saving is only requested when the filename is not empty
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // The builder starts from the current playlist's id and title. The
                        // metadata is then copied over before the resource tracks are added.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesID);
                            String titles[] = resources.getStringArray(titlesID);
                            String descriptions[] = resources.getStringArray(descriptionsID);
                            String trackTypes[] = resources.getStringArray(trackTypesID);

                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.language = currentPlaylist.language;
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.playlistId = currentPlaylist.playlistId;
                            resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }


                    }
                }

                // This catches a CANCEL that arrived while the builder was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // AudioService is notified before the expanded playlist becomes current and is
                // broadcast.
                if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio361876_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                        bIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }

                    // The save uses the expanded playlist. Status moves on to SAVING, then SAVED
                    // or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.ralreria.Cita.Audio361876.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // the filename is empty.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio361876_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. CANCEL can therefore reach work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ralreria.Cita.Audio361876.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander still running.
                this.stopSelf();
            }
        }
        // CANCEL is still queued here. onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
