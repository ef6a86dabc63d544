/*
 * Loads, expands and saves playlists as an IntentService, running LOAD, EXPAND and SAVE intents
 * one at a time on its worker thread. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so readStatus and the is* helpers can query progress from any context. The
 * playlist that is loaded or expanded goes into the static currentPlaylist, which EXPAND and SAVE
 * then read. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error).
 * CANCEL is handled on the main thread in onStartCommand, and the worker checks the cancel flags
 * after loading and around expanding.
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

public class Audio361869_PlaylistManager extends IntentService {
	/**
	 * Builder used by EXPAND; volatile because onStartCommand and onDestroy cancel it from the
	 * main thread while the worker thread is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts send its name so receivers
	 * can tell failure kinds apart.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist;
	 * LOAD and EXPAND replace it only on success.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	
	public Audio361869_PlaylistManager() {
		super("Audio361869_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent("com.ralreria.Cita.Audio361869.PlaylistManager.action.LOAD", null, ctx, Audio361869_PlaylistManager.class);
		result.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, which only tests a positive limit; without
		// this extra, onHandleIntent would use 86400000 ms.
		result.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Loads the playlist from the given file. Returns null if it could not be read,
	 * or if maxAgeMillis is positive and the file is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) try {
			// The time is taken before reading, so time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			// Cancel returns null without setting a status, leaving LOADING in place for the
			// caller to resolve; a failure is ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;				
			}
			long age = now - loader.timestamp;
			// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, age
			// 90000000 exceeds the limit and gives STALE; a timestamp in the future gives a
			// negative age and is also stale.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				// file is old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.getPlaylist(this);
			// FRESH is set and AudioService is told before the caller sends PLAYLIST_LOADED.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted status, so no service instance is needed; UNKNOWN if nothing was ever
	 * written, and the stored string must be an enum name as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.ralreria.Cita.Audio361869.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static public String getActionPrefix() {
		// Every action and broadcast string used here starts with this prefix.
		return "com.ralreria.Cita.Audio361869.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast;
	 * otherwise SAVING is set before the write, which keeps onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(null == this.loader) {
				// should never happen	
				return;
			}
			try {
				this.loader.write(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.ralreria.Cita.Audio361869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
			// On success the PLAYLIST_SAVED broadcast carries the filename that was written.
			this.broadcastManager.sendBroadcast(i);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.ralreria.Cita.Audio361869.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra says which step
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.ralreria.Cita.Audio361869.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS", this.status.name());
		if (null != filename) {
			i.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			i.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, so both report busy during
		// an expansion.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast sends never see a null
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// A loader that is writing (SAVING) is left to finish; any other running or pending loader
		// is marked cancelled through its state field.
		if (this.status != PlaylistStatus.SAVING
				&& null != this.loader
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
        super.onDestroy();
    }

	/**
	 * Runs on the worker thread of the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralreria.Cita.Audio361869.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
				// If the extra is absent, files older than 86400000 ms are treated as stale.
				final long maxAgeMillis = intent.getLongExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (this.cancelled
							|| (null != this.loader && this.loader.isCancelled())
							|| (null != this.expander && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null == playlist) {
						Intent i = new Intent();
						i.setAction("com.ralreria.Cita.Audio361869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
						// receivers why nothing loaded.
						i.putExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS", this.status.name());
						i.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(i);
					} else {
						if (null != playlist) {
							Intent i = new Intent();
							i.setAction("com.ralreria.Cita.Audio361869.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ("com.ralreria.Cita.Audio361869.PlaylistManager.action.EXPAND".equals(action)) {
				// Rebuilds the current playlist with tracks from four string-array resources whose
				// ids arrive as extras, and keeps the current playlist's metadata.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String originalPlaylistId = null;
				Playlist current = currentPlaylist;
				if (null != current) {
					originalPlaylistId = current.id;
					int filesResId = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
					// A save needs both SAVE_AFTER_EXPANDING true and a filename that is not
					// empty.
					boolean saveResult = !"".equals(filename)
							&& intent.getBooleanExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (null != current) {
						Resources res = this.getResources();
						if (null != res) {
							// The builder starts from the current playlist's id and title; the
							// other metadata fields are copied below.
							this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (null != this.expander) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									this.expander.description = current.description;
									this.expander.language = current.language;
									this.expander.category = current.category;
									this.expander.imageUrl = current.imageUrl;
									this.expander.playlistId = current.playlistId;
									playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that onStartCommand made while addTracks or build was
					// running.
					if (null != this.expander && this.expander.isCancelled()) {
						// get out if cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (null == playlist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					// EXPANDED is set and broadcast before the optional save, which then moves the
					// status on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						Intent i = new Intent();
						i.setAction("com.ralreria.Cita.Audio361869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.ralreria.Cita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					if (saveResult) {
						savePlaylist(playlist, filename);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.ralreria.Cita.Audio361869.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.ralreria.Cita.Audio361869.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// CANCEL must act here on the main thread, because the worker runs intents one at a
			// time and would reach a queued CANCEL only after the work it is meant to stop.
			if ("com.ralreria.Cita.Audio361869.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (null != this.loader) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
        // CANCEL is still queued by super, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
