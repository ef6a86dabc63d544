/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. The current
 * playlist lives in a static field that a successful load or expansion replaces and that save and
 * expand read. Every status change goes both to a field and to private SharedPreferences, so the
 * static query methods can read progress from any context without holding this instance. Cancel
 * requests skip the queue in onStartCommand: they set a flag and mark the active loader or builder
 * cancelled, and the worker checks these after each step.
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

public class Audio361874_PlaylistManager extends IntentService {
	/**
	 * Playlist shared with callers across service instances; replaced after a successful LOAD or
	 * EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Loader and builder for the request in progress; volatile because onStartCommand and
	 * onDestroy cancel them from the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Last status set; broadcastError and the not-loaded broadcast send its name, so it must be
	 * set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL request sets this, and only to true, so once set it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public Audio361874_PlaylistManager() {
		super("Audio361874_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for the given file. A max age of 0 turns off the staleness check in
	 * loadPlaylist, so this request accepts a file of any age; an intent without the extra gets
	 * one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Build intent/request to load playlist
		Intent intent = new Intent(
				"com.ralreria.Cita.Audio361874.PlaylistManager.action.LOAD", null, context,
				Audio361874_PlaylistManager.class);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Reads the file into a new loader and returns its playlist, or null after setting a status
	 * that says why. Example: with maxAge 86400000 and a file timestamp 90000000 ms old, age
	 * exceeds maxAge and STALE is set; a timestamp in the future gives a negative age, which is
	 * also STALE. The current time is taken before the read, so age is measured from the start of
	 * the request.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				Playlist playlist = null;
				long currentTime = System.currentTimeMillis();
				// The file is read whole; its timestamp then decides whether it is fresh.
				playlistStore.read(this,  filename);
				// On cancel this returns null without setting a status, which stays LOADING. The
				// caller then reports it as cancelled; a failure is ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = currentTime - playlistStore.timestamp;
				if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the caller makes it the shared
				// playlist and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return null;
	}
	/**
	 * Reads the status that setStatus persisted and falls back to UNKNOWN when none is stored;
	 * valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.ralreria.Cita.Audio361874.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			String status = result.name();
			if (settings.contains("STATUS"))
				status = settings.getString(
						"STATUS", status);
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.ralreria.Cita.Audio361874.PlaylistManager.";
	}
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an error
	 * broadcast carrying the filename as given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        playlistStore = new Playlist.PlaylistLoader(playlist);
	        if (playlistStore == null)
	        	return;
	        try {
				playlistStore.write(this,  filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the in-memory status and persists its name with a synchronous commit, so a
	 * readStatus call made right after returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.ralreria.Cita.Audio361874.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString("STATUS",
            				status.name());
               editor.commit();
            }
		}
	}
	/**
	 * Broadcasts ERROR with the current status name; the filename and playlist id are added only
	 * when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME",
					filename);
		if (id != null)
			broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID",
					id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	/**
	 * These helpers read the persisted status, so they answer from any context while the worker
	 * thread is busy.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; otherwise a pending or running
		// loader is marked cancelled, and a pending or running builder is cancelled as well.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
			(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called each time the worker thread receives a request in the form of an intent.
		// That is, after startService is invoked and until the worker thread stops
		// itself (by invoking stopSelf).

		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralreria.Cita.Audio361874.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get the filename to read from.
				String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
				long maxAgeMSecs = intent.getLongExtra(
					"com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist from storage file and check whether current.
				Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

				// Check whether loading was cancelled
				if (cancelRequested ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					// Cancellation is tested before the null check because a cancelled load also
					// returns null; in the other order it would be reported as
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				// Report if there is no playlist loaded
				else if (playlist == null)  {

					// Notify listeners of a playlist retrieval failure
					Intent broadcastIntent = new Intent();
					// The STATUS extra tells receivers why nothing loaded, such as STALE,
					// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					broadcastIntent.setAction(
						"com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {

					// Load it as the current playlist
					if (playlist != null)
						sharedPlaylist = playlist;

					// Send a broadcast intent indicating that playlist is loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.ralreria.Cita.Audio361874.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist to be expanded
				Playlist playlist = null;
				// The shared playlist is read once into a local, so the whole expansion works on
				// one playlist even if the static field changes meanwhile.
				Playlist playlistCopy = sharedPlaylist;
				if (playlistCopy != null) {
					String playlistCopyId = playlistCopy.id;
					Resources resources = null;
					// Four parallel string-array resources supply the new tracks; each id is 0
					// when its extra is absent.
					int filesResId = intent.getIntExtra(
						"com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsId = intent.getIntExtra(
						"com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(
						"com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
						"com.ralreria.Cita.PlaylistManager.extra.FILENAME");
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(
							"com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					// Skip expansion if cancellation was requested
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopyId);
						return;
					}

					// Expand tracks from resource files if we have some
					else if (playlistCopy != null &&
							(resources = getResources()) != null) {
						// The builder starts from the shared playlist's id and title, copies its
						// description, language, category and image URL, and then adds tracks from
						// the four arrays.
						playlistExpander =
							new Playlist.PlaylistBuilder(playlistCopy.id, playlistCopy.title);
						if (playlistExpander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsId);
							String[] trackTypes = resources.getStringArray(
								typesId);
							playlistExpander.description = playlistCopy.description;
							playlistExpander.language = playlistCopy.language;
							playlistExpander.category = playlistCopy.category;
							playlistExpander.imageUrl = playlistCopy.imageUrl;
							playlist =
								playlistExpander.addTracks(fileNames, titles,
									descs, trackTypes).build();
						}
					}

					// Report the outcome of the expansion
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopyId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Send a broadcast intent indicating that playlist is expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before PLAYLIST_EXPANDED goes out,
							// so a receiver that calls getSharedPlaylist sees the expanded one.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving overwrites the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistCopyId);
					}
				}
				else {
					// With no shared playlist to expand, the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralreria.Cita.Audio361874.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is shared at this moment; savePlaylist sets SAVING
				// again itself.
				setStatus(PlaylistStatus.SAVING);

				// Get playlist to be saved and the filename to use
				savePlaylist(sharedPlaylist,
					intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralreria.Cita.Audio361874.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation requests take effect immediately, outside the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so it can flag a request the worker is still handling;
			// stopSelf then stops the service, and onDestroy cancels any active loader or builder
			// again.
			if ("com.ralreria.Cita.Audio361874.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
