/*
 * Drives an audio player screen that lists one playlist in a RecyclerView and controls a
 * separately running AudioService through a bound connection, started intents and local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Audio361876_PlaylistManager to load a saved JSON copy. PlaylistManagerReceiver then installs the
 * result, syncs it into the service and redraws the rows. onStart binds the service and registers
 * three receivers, and onStop saves, unbinds and unregisters, so broadcast-driven updates happen
 * only between those calls. Shuffle and repeat modes persist in shared preferences and are
 * mirrored into both the activity's and the service's playlist, while per-track context menu items
 * set sounds, share text, show track info or drive the audio cache service.
 */
package com.ralreria.Cita;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own listener for the player buttons and for playlist row clicks and long-press
 * menus, which is why it is handed to PlaylistAdapter alongside the playlist.
 */
public class Audio361876 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener  {
	static private boolean flag = true;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppResources once, and both share actions
	 * use it to name the app when no track text could be built.
	 */
	int appNameResId = -1;
	/**
	 * Together with pendingPermissionArg, this remembers which sound action (1 ringtone, 2
	 * notification, 3 alarm) and which track index are waiting on a permission answer. -1 in
	 * either field means nothing is pending, and every path that finishes or abandons a request
	 * resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	private StreamType playerType = StreamType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private boolean playlistExpandable;
	/**
	 * normalColor tints the controls and time labels, while activeColor tints the shuffle and
	 * repeat indicators in their off state; applyToolbarTheme recomputes both.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * When true, track 0 is played once both the playlist and the service exist; onCreate clears
	 * it, and updateTrackList and onServiceConnected consume it.
	 */
	private boolean pendingAutoPlay;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * serviceBound is set only by the connection callback, while bindRequested stops onStart and
	 * playTrack from calling bindService again while a bind is still pending; onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on every blinkTimer tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; true only for an expandable playlist, and
	 * carried across recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spin is requested before onCreateOptionsMenu has found the refresh item,
	 * so that method can start the spin once the item exists.
	 */
	private boolean startProgressWhenReady;
	private boolean configChanging;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created during activity construction on the main thread, so runnables posted to it run on
	 * the UI thread; showTrackInfo and onPrepareDialog rely on this to touch dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private int rotation = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; the receiver compares
	 * it with the no_track string to decide whether to blank the title, and it is saved across
	 * recreation.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * updateTrackList or onServiceConnected first has both a playlist and the service uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheApi cacheClient;

// Subclasses
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's local broadcasts into the controls, but only while the service
		 * owns this same playlist; broadcasts about any other playlist are dropped before a view
		 * is touched. STATE_CHANGED switches play/pause, seek bar and blinking time and then
		 * rebinds all rows, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
		 * title and ERROR writes its message into the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore if this event is for a playlist that isn't the user's current playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ralreria.Cita.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ralreria.Cita.extra.STATE");
				intent.getIntExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw NullPointerException and an unknown
				// name IllegalArgumentException, so the service must always send a valid
				// PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// A new track is starting: show its title from the service, show the pause
					// button and reset both bar and label to 0:00 so the previous track's position
					// does not linger.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getCurrentTitle();
							setTrackTitle(title);
						}
						Audio361876.this.updateControlButtons(true);
// stop animating the time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
// reset seek times
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshSeekBar();
						Audio361876.this.updateControlButtons(true);
// stop animating the time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps the seek position and label value but starts the blink timer,
					// which toggles the label's visibility until another state stops it.
					case Paused:
						Audio361876.this.updateControlButtons(false);
// start animating the time
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again before
						// resetting its progress.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
// reset seek times
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						Audio361876.this.updateControlButtons(false);
// stop animating the time
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it holds real text; when it already shows
						// the no_track string it is left as is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralreria.Cita.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used directly as progress, in the same unit as the maximum
					// that refreshSeekBar takes from getDuration.
					int seekTo = intent.getIntExtra("com.ralreria.Cita.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTimeText(TimeFormatter.format(seekTo));
				}
			}
			else if ("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ralreria.Cita.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a real text arriving while the service
				// is stopped is blanked instead, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
// playback is stopped, so clear the title
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ralreria.Cita.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ralreria.Cita.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ralreria.Cita.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds share text for one item: the title, then album, artist and year in that order inside
	 * parentheses with empty parts skipped, then the uri. Without a title only the uri is used.
	 * The text always ends up inside the listening_to string. Example: title "Song", no album,
	 * artist "Band", year "1999", uri "a.mp3" gives "Song (Band, 1999) a.mp3" before wrapping.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isUrl()) {
					// The title is already in nowPlayingText here, so a space always separates it
					// from the uri.
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
// if the title doesn't exist, fall back on the URI
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// An item with neither title nor uri still yields listening_to, formatted with an empty
		// argument.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs a sound action once WRITE_EXTERNAL_STORAGE is held. When it is already granted,
	 * setAsSound runs at once with the type chosen by requestCode and the pending pair is cleared.
	 * Otherwise the pair stays stored and the system request is made, either directly or after a
	 * rationale dialog; onRequestPermissionsResult later reads pendingPermissionArg to finish the
	 * job.
	 */
	private void requestStoragePermission(int requestCode, int arg) {
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;
		boolean granted = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			granted = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
//the OK button
								ActivityCompat.requestPermissions(Audio361876.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							// Cancel falls through to default, so declining or any other button
							// drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
//the Cancel button
							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				};
				// Dismissing the dialog without pressing a button also drops the pending request,
				// so a later result cannot act on a stale index.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
			}
			else {
// ask for the permission directly
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		// An unknown requestCode runs no action but still clears the pending pair.
		if (granted) {
			switch (requestCode) {
				case 1:
					setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(arg, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Stores the pending sound action and asks the user to open the system write-settings screen
	 * for this package. The result returns to onActivityResult with request code 50, which checks
	 * canWriteSettings again and continues into requestStoragePermission; cancelling or declining
	 * here drops the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
// the OK button
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri is written as a literal, so it has to match the
						// installed package name for the settings screen to show this app.
						intent.setData(Uri.parse("package:com.ralreria.Cita"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
// the Cancel button
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Reuses one Toast, changing its text rather than creating a new one per message; null or
	 * empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * color -1 means none was supplied, so normalColor comes from the toolbar theme's primary
	 * color; without that theme attribute normalColor keeps its previous value. activeColor is
	 * then the theme's alternate of normalColor, or normalColor itself without a theme. Only the
	 * shuffle and repeat indicators take activeColor; every other control and time label takes
	 * normalColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				TypedArray theme = ThemeUtils.getThemeStyle(this, resId);
				normalColor = ThemeUtils.getBaseColor(theme);
			}
		}
		else {
			normalColor = color;
		}
		activeColor = normalColor;
		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			TypedArray theme = ThemeUtils.getThemeStyle(this, resId);
			activeColor = ThemeUtils.getAccentColor(theme, normalColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalColor);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
	 * row is fully visible, plus the playlist's state name and current index, in the activity's
	 * own preferences. commit writes synchronously, so the values are stored before onPause
	 * returns. Nothing is saved before onCreate has created the layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Separate from getPreferences: this named file holds the shuffle and repeat modes, while
	 * getPreferences holds the list position and playback state.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.ralreria.Cita.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns null and throws on an
	 * unknown stored name, so the fallbacks below run only when getAppPrefs returns null; they try
	 * the activity's playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String valueName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(valueName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
	 * icon, persists the choice and shows the optional toast. Turning shuffle on reshuffles the
	 * activity's list, while the service's copy is reshuffled only when isSameAs says it
	 * is not that same list or there is no activity list. Turning shuffle off only changes the
	 * mode field; no earlier order is restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceListCopy = null;
		if (audioService != null) {
			serviceListCopy = audioService.getPlaylist();
		}
		if (serviceListCopy != null) {
			serviceListCopy.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean equiv = playlist != null ? serviceListCopy.isSameAs(playlist) : false;
				if (!equiv) {
					serviceListCopy.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable and tints it activeColor; SHUFFLE keeps the current
	 * drawable and tints it normalColor, so on versus off is shown by tint. The local activeColor
	 * shadows the field of the same name.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int activeColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					activeColor = this.activeColor;
					break;
				case SHUFFLE:
					activeColor = normalColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as getShuffleMode, for REPEAT_MODE with OFF as the default and final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String valueName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(valueName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Unlike setShuffleMode, the service gets the mode through its own setter rather than through
	 * its playlist, and it is updated even when this activity has no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF shows the repeat drawable in activeColor, ONE_TRACK the repeat-one drawable in
	 * normalColor, and ALL_TRACKS the repeat drawable finally tinted normalColor by the call after
	 * the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int activeColor;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					activeColor = this.activeColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					activeColor = normalColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					activeColor = normalColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than ageInMillis.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist.
	 */
	private void startPlaylistLoad(long ageInMillis) {
		Intent intent = new Intent("com.ralreria.Cita.Audio361876.PlaylistManager.action.LOAD", null,
				this, Audio361876_PlaylistManager.class);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361876_playlist.json");
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist carrying this screen's id, modes and owner through the static
	 * setCurrentPlaylist, plus the resource ids of the four track arrays, so the service can
	 * rebuild the tracks and save them to the JSON file afterwards. The outcome comes back as
	 * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the refresh spin
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralreria.Cita.Audio361876.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio361876_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio361876/playlist_828772_633959_361876";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio361876_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361876_track_files);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361876_track_titles);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361876_track_descriptions);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361876_track_types);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361876_playlist.json");
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * The playlist travels through the manager's static current playlist rather than the intent,
	 * so it must be set before startService.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.ralreria.Cita.Audio361876.PlaylistManager.action.SAVE", null,
				this, Audio361876_PlaylistManager.class);
		intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361876_playlist.json");
		Audio361876_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into it, then scrolls
	 * to the position saved by savePlaybackState. With the service bound, autoPlayTrack takes
	 * priority over pendingAutoPlay (track 0), and either starts playback only when the service is
	 * loading or is paused on a different playlist, so a list already playing is not interrupted.
	 * Both auto-play requests are cleared either way.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio361876));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	// brings the service's copy of the playlist in line with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that is not this activity's object but matches
		// newPlaylist, the service's current track carries over: its own index if it still points
		// at the playing item, otherwise a search of newPlaylist for the item and then for its
		// uri. When the service holds a different playlist the method returns without replacing
		// it. Otherwise newPlaylist takes the service's playback state and becomes its playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceListCopy = audioService.getPlaylist();
			if (serviceListCopy != null) {
				Playlist.validateState();
				if (!serviceListCopy.matches(playlist)) {
					if (!serviceListCopy.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newCurrentIndex = serviceListCopy.getCurrentIndex();
					if (newCurrentIndex == -1 || !AudioItem.sameItem(serviceListCopy.getItem(newCurrentIndex), audioService.getCurrentItem())) {
// try to select the service's current item in the new playlist
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newCurrentIndex = newPlaylist.indexOf(currentTrack);
							if (newCurrentIndex == -1) {
// it wasn't found as an item, try the URI
								newCurrentIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else {
							newCurrentIndex = -1;
						}
					}
					// An index of -1 or one outside the new list is ignored, leaving newPlaylist's
					// own current index.
					if (newPlaylist.isValidIndex(newCurrentIndex)) {
						newPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a bound cache service or a non-empty file name; otherwise checks that the path
	 * the cache service gives for the name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361876_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lowercasing "Audio" and appending "_event" yields "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState. The view is cached after the first lookup; playTrack and onStop set the
	 * cache to null to force a fresh lookup.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Cached like the title view; blinkTimer and the receiver read currentTimeView too, so they do
	 * nothing until this setter or the receiver has found it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up on every call, because onStop clears it. The bar is disabled unless
	 * the service is bound and owns this playlist. With an active service the track duration
	 * becomes its maximum and the position its progress, both labels are filled with -1 shown as
	 * 0:00, and progressRunnable is scheduled one second later when playing. A fresh change
	 * listener is installed each call, and play/pause follow isPlaying.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only when the cached view is null,
					// which playTrack arranges after starting a new track.
					if (trackTitleView == null) {
// try to update the title without having to wait for the next update message
						String title = audioService.getCurrentTitle();
						setTrackTitle(title);
					}
					int seekTo = audioService.getPosition();
					String positionStr = "0:00";
					if (seekTo != -1) {
						seekBar.setProgress(seekTo);
						positionStr = TimeFormatter.format(seekTo);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionStr);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
											boolean fromUser) {
						// Only user drags seek; progress set by code fires this listener with
						// fromUser false and is ignored. Dragging while another playlist plays
						// only moves the label.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControlButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Ticks once a second while playing, copying the service position into the bar and label and
	 * reposting itself; once isPlaying turns false it stops by not reposting. A position of -1 is
	 * still passed to setProgress while the label shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekTo = audioService.getPosition();
					if (seekTo != -1) {
						seekBar.setProgress(seekTo);
						setCurrentTimeText(TimeFormatter.format(seekTo));
					}
					else {
						seekBar.setProgress(seekTo);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Marks index as current in the activity's playlist, hands the whole playlist to the service
	 * and sends its play action with the index. The adapter lookup only confirms the row exists;
	 * with no such row or no service nothing is sent. If the service is not bound yet, the same
	 * intent is also used to bind, and onServiceConnected refreshes the seek bar instead of this
	 * method.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next refreshSeekBar fetch the new title
			// from the service straight away.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshSeekBar();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * owns this playlist, so playback of another screen's list shows the play button here.
	 */
	private void updateControlButtons(boolean isPlaying) {
		boolean playingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * writing is now allowed and a sound action is pending, the storage step continues it;
	 * otherwise the pending action is dropped. The superclass sees every result, including this
	 * one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier versions report true without
	 * asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to take a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Finishes the sound action stored by requestStoragePermission when the first result is a
	 * grant; an empty result array counts as a denial. The pending pair is cleared for every
	 * request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
// We can set ringtone type because we have the necessary permission
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
// We can set notification type because we have the necessary permission
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
// We can set alarm type because we have the necessary permission
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Checks before delegating to SetRingtoneService: external storage must be mounted, a playlist
	 * must exist, the index must be valid, the item must not be a live stream and, for ringtones
	 * only, the device must have telephony. Each failed check shows a long toast naming the
	 * problem; a passing item is sent with the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int soundType) {
/*
	saving files to external storage requires android.permission.WRITE_EXTERNAL_STORAGE
		manifest permission
*/
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(Audio361876.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio361876.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Audio361876.this, SetRingtoneService.class);
						intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralreria.Cita.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio361876.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio361876.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio361876.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager type constants to display strings; any other value throws
	 * IllegalArgumentException, so callers pass only the three types used in this class.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only checks which list the service owns, not whether audio is actually playing; false
	 * whenever the service is unbound or either playlist is null.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before the options menu exists the request is remembered in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a menu created later does not start a spin that was
	 * already stopped.
	 */
	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True for a non-null uri other than the last one a fetch task reported through
	 * onPathResult, so a failing stream address is not fetched again until another address
	 * fails.
	 */
	private boolean hasNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Snapshot of the track info dialog's contents and scroll offset; onSaveInstanceState stores
	 * them and onCreate restores them so onPrepareDialog can redraw dialog 2 after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched for progress dialog 3; non-null means a fetch is in
	 * progress, and it is saved as a Parcelable so the fetch can start again after recreation.
	 */
	AudioItem gettingTrackItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTaskRef;
	/**
	 * volatile makes a write from any thread visible to readers on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Called when a fetch finishes or fails. The task and item are cleared first, so a cancel or
	 * recreation no longer treats the fetch as running; then on the UI thread the progress dialog
	 * is removed, the info fields are filled and dialog 2 is shown. Only a non-empty result adds
	 * its text under the title and the listener lines (online state, current and unique listeners,
	 * peak, maximum, bitrate); artist, album and year are always blanked.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult info) {
		trackInfoTaskRef = null;
		gettingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastStr = "";
					if (info != null && info != LoadResult.none()) {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = info.getDescription().length() > 0 ? item.title + nl + nl + info.getDescription()
								: item.title;
						String format = getString(info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastStr = format + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStr;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * What the track info helpers Audio361876TrackListener, Audio361876TrackInfoCallback and
	 * Audio361876TrackRefreshTask call on this screen.
	 */
	void handleTrackData(AudioItem item, LoadResult info) {
		showTrackInfo(item, info);
	}

	void stopTrackInfoLoading() {
		trackInfoTaskRef = null;
		gettingTrackItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * A dialog kept from an earlier track starts again at its top.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

// Events
	@Override
	public void onTrackClicked(int position) {
		// Negative positions are ignored; any other position goes to playTrack, whose adapter
		// lookup decides whether anything plays.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the saved state shows the info dialog or an unfinished fetch; it
		// switches the maximum age passed to the playlist load below.
		boolean restoreShowingTrackInfo = false;
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio361876_activity_title);
		ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			// NO_ID leaves the inflated root with the id from its own layout, and the buttons
			// below are then found by their own ids.
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			View playerControlsContainer = playerControlsStub.inflate();
			if (playerControlsContainer == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// recyclerView is used without a null check here and in several other methods, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppResources.getAppNameResId(this);
		}
		// Restores the info dialog fields, title text and refresh flags; onPrepareDialog redraws
		// the dialog from these fields when it is shown again.
		if (savedInstanceState != null) {
			restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoreShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to start once the playlist and the service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// If the manager is not already busy, an expandable playlist is loaded from its saved JSON
		// with a maximum age of 86400000 ms (24 hours), or 0 when track info was showing; a fixed
		// playlist is built here from the four resource arrays and shown at once.
		if (!Audio361876_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361876_track_types,
					R.array.Audio361876_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long ageInMillis = !showingTrackInfo && !restoreShowingTrackInfo
						? 86400000L : 0L;
				startPlaylistLoad(ageInMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = "Audio361876/playlist_828772_633959_361876";
				builder = builder.withResources(this, R.array.Audio361876_track_files, R.array.Audio361876_track_titles,
						R.array.Audio361876_track_descriptions,
						R.array.Audio361876_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				updateTrackList();
			}
		}
		else {
// the playlist manager is already loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361876_track_types,
						R.array.Audio361876_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio361876_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defDisplay = wm.getDefaultDisplay();
		if (defDisplay != null) {
			rotation = defDisplay.getRotation();
		}
		// -1 makes applyToolbarTheme take the primary color from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);
	}

	/**
	 * The group id chooses the action and the item id is the track index set in
	 * onCreateTrackMenu; an item id of -1 and unknown groups go to the superclass. Sound
	 * actions need the write-settings permission first, then storage permission, each step
	 * resuming the same action code and index. Groups 11 to 19 play, pause, stop, rewind,
	 * download, cancel or delete one track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (!ringtoneEnabled) {
						break;
					}
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					break;
				case 2:
					if (!notificationEnabled) {
						break;
					}
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					break;
				case 3:
					if (!alarmEnabled) {
						break;
					}
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					break;
				case 4:
					if (!shareEnabled) {
						break;
					}
					// A missing playlist or item shows a toast and leaves intent null, so no share
					// activity starts.
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// Falls back to naming the app when the built text is empty.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this,
										appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							Toast.makeText(Audio361876.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio361876.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							track.source.isLive();
							// Storing the item before showing dialog 3 is what lets
							// onPrepareDialog start the fetch for it.
							gettingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				// Downloads the track into the cache and plays it when done: a PendingIntent for
				// AudioService's PLAY action carries the track index, playlist id, manager
				// prefix, title and a second PendingIntent for the manager's load of the saved
				// JSON. Non-cacheable and live items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null || !track.isPlayable() || track.source.isLive()) {
							break;
						}
/*
	start playing if download succeeds
*/
						int playRequestCode = RequestCodes.next();
						String itemTitle = track.title;
						Intent playIntent = new Intent("com.ralreria.Cita.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_MANAGER_PREFIX",
								Audio361876_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.ralreria.Cita.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio361876_PlaylistManager.createLoadIntent(this,
								"Audio361876_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this,
								playRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent carrying AUTOPLAY and the play PendingIntent starts the cache
							// service.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true,
										playPendingIntent);
							}
							else {
								intent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
								intent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", true);
								intent.putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(intent);
							}
						}
						else {
							Toast.makeText(Audio361876.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				// Queues the track for download without playing it, directly or through a DOWNLOAD
				// intent with AUTOPLAY false; non-cacheable and live items are skipped.
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null || !track.isPlayable() || track.source.isLive()) {
							break;
						}
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri);
						}
						else {
							intent = new Intent(
									"com.ralreria.Cita.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
							intent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13: {
					// Cancelling needs a bound cache service; without one this group does nothing.
					if (!(playlist != null && audioCacheService != null)) {
						break;
					}
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
					break;
				}
				case 19: {
					if (!(playlist != null)) {
						break;
					}
					// Deletion works with or without a bound cache service, falling back to a
					// DELETE intent.
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(track.uri);
						}
						else {
							intent = new Intent("com.ralreria.Cita.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
					break;
				}
				case 16:
					// Pause here, like stop in group 17, acts only when the service owns this
					// playlist and trackIndex is its current track, so the menu cannot pause
					// another list's playback.
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if (isPlaying) {
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								intent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// Both groups simply play the chosen track.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
							if (isPlaying) {
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								intent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 18: {
					// Rewinds a track: if it is the one being played, the service seeks to 0. With
					// a bound cache service the stored progress for the uri is reset to 0 in
					// either case, and rows are rebound only when one of these happened.
					boolean needRefresh = false;
					if (audioService != null && playlist != null) {
						boolean isBeingPlayed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isBeingPlayed) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							needRefresh = true;
							if (audioCacheService != null) {
								String uri = playlist.getItemKey(trackIndex);
								audioCacheService.updateProgress(uri, 0);
							}
						}
						else {
							if (audioCacheService != null) {
								String uri = playlist.getItemKey(trackIndex);
								audioCacheService.updateProgress(uri, 0);
								needRefresh = true;
							}
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, including those that did nothing
		// because a feature was disabled or data was missing.
		return true;
	}

	/**
	 * Dialog 2 shows the inflated track info view and clears showingTrackInfo when closed by its
	 * button or cancelled; dialog 3 is an indeterminate progress dialog whose cancel stops a
	 * running fetch task. The view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTaskRef != null) {
							trackInfoTaskRef.cancel(true);
							trackInfoTaskRef = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Cancels a running info fetch; onSaveInstanceState has already stored gettingTrackItem by now
	 * when state is being kept, so recreation can still restart the fetch.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills each section from the
	 * snapshot fields, hiding a section's heading, divider and text together when its field is
	 * null or empty; the title falls back to track_has_no_title. For dialog 3 it starts the
	 * background fetch for gettingTrackItem, or closes the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		View div;
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							String str = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							tv.setText(str);
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						div = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (div != null) {
								div.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (div != null) {
								div.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						div = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (div != null) {
								div.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (div != null) {
								div.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						div = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (div != null) {
								div.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (div != null) {
								div.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						div = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (div != null) {
								div.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (div != null) {
								div.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						div = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descHeading != null) {
								descHeading.setVisibility(View.VISIBLE);
							}
							if (div != null) {
								div.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								// Scrolling is posted so it runs after the new description has
								// been laid out, restoring the offset saved by
								// onSaveInstanceState.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (descHeading != null) {
								descHeading.setVisibility(View.GONE);
							}
							if (div != null) {
								div.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3: {
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					// Live streams are fetched from their uri unless that uri is the last one
					// reported as failing, in which case an empty result is shown at once instead
					// of retrying.
					boolean isItemShoutcast = item.source.isLive();
					if (isItemShoutcast) {
						if (hasNewHtml(item.uri)) {
							gettingTrackItem = item;
							MetadataFetchTask.LoadCallback infoTaskListener = new Audio361876TrackListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(infoTaskListener);
							trackInfoTaskRef = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, LoadResult.none());
						}
					}
					else {
						gettingTrackItem = item;
						InfoCallback infoTaskListener = new Audio361876TrackInfoCallback(this, item);
						// Assets are opened here with the playlist folder as prefix; folder
						// "music" and uri "a.mp3" open "music/a.mp3". Other items are fetched by
						// uri through CacheFetchTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoTaskListener);
							trackInfoTaskRef = task;
							AssetFileDescriptor afd = null;
							try {
								String path = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) { //$NON-NLS-1$
									path = playlist.folder + "/" + item.uri; //$NON-NLS-1$
								}
								afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTaskRef = null;
								gettingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio361876TrackRefreshTask(this, item));
								}
							}
						}
						else {
							CacheFetchTask task = new CacheFetchTask(infoTaskListener);
							trackInfoTaskRef = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item to fetch, the dialog is removed on a later main-loop pass
					// rather than during its own preparation, and unable_to_get_track_info shown.
					if (mainHandler != null) {
						mainHandler.post(new Audio361876TrackErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Removes share when shareMenuEnabled is false and refresh when no refresh action is needed;
	 * otherwise keeps a reference to the refresh item and replays a spin requested before the menu
	 * existed. The superclass's three-argument overload supplies the return value.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes every time the menu opens, so changes
	 * made by the indicator buttons show up; any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled false passes the item to the superclass, and true is returned if either side handled
	 * it. Repeat entries need a playlist, while the shuffle entries always apply their mode and
	 * still pass the item on. refresh saves the list position and then rebuilds the playlist
	 * through expandPlaylist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
// the superclass also gets to handle the shuffle items
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio361876.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				// Prefers the active service's title, skipping no_track, followed by its current
				// uri; otherwise builds text from this playlist's current item. If nothing was
				// found, the app name is shared.
				String nowPlayingText = "";
				if (audioService != null && audioService.isLoaded()) {
					String trackTitle = audioService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Reads the player type, binds AudioService with its START action unless a bind is pending or
	 * done, registers each local receiver once and refreshes the seek bar. onStop undoes each
	 * step, and the null checks on the receiver fields keep a repeated onStart from registering
	 * twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.ralreria.Cita.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service for this binding if it is not running;
				// onServiceConnected then fills audioService.
				bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralreria.Cita.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralreria.Cita.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralreria.Cita.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralreria.Cita.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds, unregisters the receivers and forgets the cached views, so no
	 * broadcast reaches this activity while it is stopped. audioService keeps its reference after
	 * unbinding until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio361876_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position every time the activity leaves the foreground, so
		// updateTrackList can scroll back to it.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable playlist follows the manager's stored
	 * status: EXPANDED expands again, SAVED reloads the file with a maximum age of 86400000 ms,
	 * and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio361876_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls' background alone; actionItem goes to
	 * applyToolbarTheme, where -1 again means the theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int actionItem) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(actionItem);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Buttons act on the service while it owns this playlist and otherwise only move the current
	 * track in this screen's list. play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// With another list or none in the service, prev and next only move this
				// playlist's current index and rebind the rows, so the chosen track plays on the
				// next press of play.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							Audio361876.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio361876.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; any stored mode
				// other than SEQUENTIAL becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String toastMsg = shuffleMode == Playlist.ShuffleMode.SHUFFLE
						? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, toastMsg);
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode; an
				// unknown mode changes nothing.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toastMsg;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMsg = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMsg = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastMsg = getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}
				setRepeatMode(repeatMode, toastMsg);
			}
		}
	}

// Service connections
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the ServiceBinder, refreshes the controls and reconciles
		// playlists: an empty service gets this playlist, while a service already holding the same
		// list replaces this screen's copy, keeping the service's current index and order. A
		// different list in the service is left alone. Pending auto-play then runs, and the
		// indicators are redrawn from the stored modes.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshSeekBar();
			// A service that was already paused starts the blinking here, since no state broadcast
			// arrives for a state it entered earlier.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceListCopy = audioService.getPlaylist();
				if (serviceListCopy == null || serviceListCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				else {
					if (playlist.isSamePlaylist(serviceListCopy)) {
						// From here both fields refer to one object, so later mode changes and
						// index moves in this activity also reach the service's list.
						playlist = serviceListCopy;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceListCopy);
						}
					}
				}
				// autoPlayTrack wins over pendingAutoPlay, and here playback starts without the
				// loading-or-paused check that updateTrackList applies.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps pointing at the old instance until a new
		// connection replaces it.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Keeps the cache service and names its cache files, one shared file and one for this
		// playlist; onServiceDisconnected clears the bound flag and cacheClient.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setActiveCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio361876_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current time view between visible and invisible; the receiver stops
		// it on other states and forces the view visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Audio361876 activity;

		@Override
		protected final Object doInBackground(Object[] contexts) {
			boolean didAnythingChange = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean isStorageEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistBeingPlayed = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistBeingPlayed ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
// update a pinned item to reflect whether its file still exists
									boolean itemIsCachedNow = isStorageEnabled &&
											activity.isCachedFileAvailable(cacheItem.filename);
									if (!itemIsCachedNow) {
										activity.audioCacheService.setItemFlag(uri, false);
										didAnythingChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean itemIsCachedNow = isStorageEnabled &&
											activity.isCachedFileAvailable(cacheItem.filename);
									if (itemIsCachedNow) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									// A DOWNLOADED entry always counts as a change, since it is
									// either pinned or reset.
									didAnythingChange = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isPlayable() && !item.source.isLive()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistBeingPlayed || !isCurrentItem) {
// marked as playing, but it isn't the current track
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										didAnythingChange = true;
									}
								}
							}
							// Only playing, streaming and paused states are written; a stopped
							// service leaves the current item's cache state untouched.
							if (isPlaylistBeingPlayed && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									didAnythingChange = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									didAnythingChange = true;
								}
							}
						}
					}
				}
				else {
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
// update a pinned item to reflect whether its file still exists
									boolean itemIsCachedNow = isStorageEnabled &&
											activity.isCachedFileAvailable(cacheItem.filename);
									if (!itemIsCachedNow) {
										activity.audioCacheService.setItemFlag(uri, false);
										didAnythingChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean itemIsCachedNow = isStorageEnabled &&
											activity.isCachedFileAvailable(cacheItem.filename);
									if (itemIsCachedNow) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									didAnythingChange = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return didAnythingChange;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rebinds rows on the UI thread only when the task was not cancelled and something
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean didAnythingChange = (Boolean)result;
			if (!isCancelled()) {
				if (didAnythingChange) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist with the stored modes, sync it into the service and redraw; LOADED also writes it
	 * back to file and refreshes the playback controls. NOT_LOADED falls back to expanding from
	 * resources, and an error while expanding stops the refresh spin.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced: false without a
				// service or when the service holds a different list, true when it holds none or
				// the same one, so the service is then pointed at the new object.
				boolean isPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newListCopy = Audio361876_PlaylistManager.getCurrentPlaylist();
				if (newListCopy != null) {
					playlist = newListCopy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// LOADED writes the list back straight away; the EXPANDED path relies on
					// SAVE_AFTER_EXPANDING sent by expandPlaylist.
					savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// A paused service resumes the blinking time, since the newly
							// installed list now matches the one it owns.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newListCopy = Audio361876_PlaylistManager.getCurrentPlaylist();
				if (newListCopy != null) {
					playlist = newListCopy;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpin();
			}
			else if ("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ralreria.Cita.Audio361876.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException when the status string names no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					// ERROR_EXPANDING stops the spin and falls through; saving and loading errors
					// change nothing here.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}
}
