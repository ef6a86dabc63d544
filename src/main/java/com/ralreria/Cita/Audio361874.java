/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. It keeps the
 * play/pause buttons, seek bar, time labels, title and shuffle/repeat indicators in step with what
 * the service reports over local broadcasts. The playlist is either built straight from resource
 * arrays or, when it needs expanding, loaded or expanded by Audio361874_PlaylistManager, which
 * hands the result back through its shared static slot plus a broadcast that
 * PlaylistManagerReceiver handles. Most controls act on the service only while
 * isServicePlayingThisPlaylist holds, and otherwise change the local playlist alone. onCreate
 * builds or requests the playlist, onStart binds the service and registers the receivers, and
 * onStop saves, cancels background work, unbinds and unregisters. Long-pressing a track offers
 * info, sharing, cache actions and setting it as a ringtone, notification or alarm sound through a
 * permission chain.
 */
package com.ralreria.Cita;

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
 * The activity itself is the click listener for the transport and indicator buttons, and it is
 * passed to PlaylistAdapter as both the row click listener and the row context menu listener in
 * setupAdapter.
 */
public class Audio361874 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    private int toolbarColor;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is consumed once, by whichever of onServiceConnected or setupAdapter first runs with both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog applies it after layout. showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Menu group of a sound request (1 ringtone, 2 notification, 3 alarm) kept across the confirm
     * dialog, the system write-settings screen and the runtime permission prompt. -1 in both this
     * and pendingPermissionIndex means nothing is pending, and the type also serves as the
     * permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for permission; read back in onActivityResult and
     * onRequestPermissionsResult.
     */
    private int pendingPermissionIndex = -1;
    private int displayRotation = -1;

    /**
     * These flags gate which entries onCreateTrackMenu adds and which groups onContextItemSelected
     * acts on; all start enabled here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share options item is pinned to the action bar or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog is on screen. It is saved under ShowingTrackInfo and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner should appear but the refresh menu item did not exist
     * yet. onCreateOptionsMenu shows it once the item is created, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh options item is kept; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expanding by the playlist manager, decided by
     * Playlist.isExpandable in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call
     * already made, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once the service and the playlist
     * are both available; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance of the same playlist so both share one current index.
     */
    private Playlist playlist;
    private AudioCacheApi playerBinding;
    /**
     * Set from cacheConnection; null until that connection arrives, and every cache action checks
     * for null before use.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh options item, or null before the menu exists or when the refresh action is removed;
     * showRefreshProgress and hideRefreshProgress put the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text put into the title view by setTrackTitle, kept even when the view is missing. It
     * is compared against the no_track string and saved as StatusText.
     */
    private String statusText;
    /**
     * These fields back the track info dialog (id 2): showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's metadata is fetched; saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private Audio361874.CacheSyncTask cacheSyncTask;
    /**
     * Background task that fetches track info for dialog 3. Cancelling the loading dialog or
     * destroying the activity cancels it, and showTrackInfo and stopTrackInfoLoading null it.
     */
    TrackInfoTask metadataTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Track whose info is being fetched. It survives recreation through the GettingTrackInfo key
     * so the fetch can start again.
     */
    AudioItem pendingTrackItem;
    private boolean cacheBound;
    /**
     * Local broadcast manager used for registering and unregistering the three receivers in
     * onStart and onStop; set in onCreate, so onStart must follow onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is constructed, so its posts run on the main thread;
     * showTrackInfo relies on this to update dialogs from background callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    int appNameResId = -1;  // Must set to -1 or change check in onCreate()
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message updates the same toast object.
     */
    private Toast toast = null;

    /**
     * Lower-cases the literal and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null TelephonyManager counts as a phone being present; only a reported PHONE_TYPE_NONE
     * means no phone radio. This hides the ringtone menu entry and blocks ringtone setting on such
     * devices.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager sound type to its display label for error toasts. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * Builds share text from a track's title and the artist, album and year that are non-empty,
     * then wraps it with the listening_to format. A URL track gets its URI appended after a space;
     * a track without a title falls back to its URI alone, or to an empty argument when that is
     * empty too.
     */
    private String buildNowPlayingText(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackDetails;
                // The parenthesised part lists present fields in artist, album, year order joined
                // by ", ". Example: title "Song", no artist, album "LP", year "1999" gives "Song
                // (LP, 1999)"; title only gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDetails = title + " (";
                    String separator = ", ";
                    if (hasArtist) {
                        trackDetails += artist;
                        if (hasAlbum) {
                            trackDetails += separator + album;
                        }
                        if (hasYear) {
                            trackDetails += separator + year;
                        }
                    } else if (hasAlbum) {
                        trackDetails = trackDetails + album;
                        if (hasYear) {
                            trackDetails += separator + year;
                        }
                    } else if (hasYear) {
                        trackDetails = trackDetails + year;
                    }
                    trackDetails += ")";
                } else {
                    trackDetails = title;
                }
                if (track.isUrl()) {
                    result = (trackDetails.length() > 0 ? trackDetails + " " : trackDetails) + track.uri;
                } else {
                    result = trackDetails;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * True only when both the activity's playlist and the service's playlist exist and isSamePlaylist
     * matches them. Every transport control and broadcast handler relies on this to decide whether
     * the service's state belongs to this screen.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) ? false : true;
    }

    /**
     * A cache entry counts as present only if the cache service is bound, the name is non-empty
     * and the file at the path the service gives for it exists on disk.
     */
    private boolean hasCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Shows the pause button only while playing and while the service owns this screen's playlist;
     * otherwise shows play. The two buttons are never visible together, and each is looked up
     * lazily in case it was not found earlier.
     */
    private void updateControlVisibility(boolean playing) {
        boolean showPause = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here skips the GONE below, which is meant only for the non-playing
                // case.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralreria.Cita.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralreria.Cita.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored while the
     * service plays another screen's playlist, so another screen's state, position or errors never
     * show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.ralreria.Cita.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralreria.Cita.extra.STATE");
                intent.getIntExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the title comes from the service, pause is shown, and the
                    // time resets to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updateControlVisibility(true);
                        // Blinking may have left the time label INVISIBLE, so stopping the blink
                        // also forces it back to VISIBLE.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // bindSeekBar reloads duration, position and title from the service and
                        // starts the one-second position updater.
                        bindSeekBar();
                        updateControlVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // A paused track shows play and makes the current time blink.
                        updateControlVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows draw playing and paused state, so the list is redrawn after every state
                // change; recyclerView is set in onCreate and assumed present.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralreria.Cita.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is bound, for example between
                // onStop and the next bindSeekBar.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ralreria.Cita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralreria.Cita.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title instead, matching the Stopped case, unless
                // the placeholder is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ralreria.Cita.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                // Service errors replace the title with the error message; an error without a
                // message changes nothing.
                if ("com.ralreria.Cita.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies a playlist that Audio361874_PlaylistManager has placed in its shared slot after a
     * load or an expand, and handles the manager's failure broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                // True when the service holds no playlist or one matching this screen's, in which
                // case the service is handed the new instance below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }
                // Modes are read from preferences before the swap, so the new playlist carries the
                // user's current shuffle and repeat choice rather than whatever came with the
                // loaded data.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio361874_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after playlist is reassigned, so it compares the service's playlist
                    // with the new one and carries the service's current track and state over to
                    // it.
                    updatePlaylistForService(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (wasPlaying) {
                        // audioService is non-null here because wasPlaying could only become true
                        // with a service present.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    // A paused service that owns the new playlist gets the blinking time label
                    // again, since setupAdapter and bindSeekBar do not start it.
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the track arrays are expanded instead; that
                // ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that nothing is saved here, because the expand
                // request already asked the manager to save after expanding, and the refresh
                // spinner is hidden even when no playlist arrived.
                boolean wasPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio361874_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistForService(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only errors with a status extra are handled: load and save errors change
                // nothing, while an expand error hides the refresh spinner.
                if ("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                    }
                }
            }
        }
    }

    /**
     * The file name is shared with other audio screens, so shuffle and repeat choices apply across
     * them, not only to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralreria.Cita.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was saved. Because valueOf
     * never yields null, the fallbacks to the playlist, the service or SEQUENTIAL run only if
     * getSharedPreferences returns null; a stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the stored default and the same fallback order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager service to expand the track arrays. The shared slot is first
     * seeded with a playlist holding only the key, expand policy, modes and id, while the resource
     * array ids and file name travel as intent extras. The refresh spinner runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expand error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ralreria.Cita.Audio361874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361874_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must match the one in onCreate's non-expandable branch. isSamePlaylist comparisons
        // with the service's playlist depend on it.
        builder.playlistKey = "Audio361874/playlist_828772_633959_361874";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name as id matches the non-expandable branch in onCreate, so both paths
        // produce playlists with the same id.
        builder.playlistId = getClass().getName();
        Audio361874_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361874_track_files);
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361874_track_titles);
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361874_track_descriptions);
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361874_track_types);
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361874_playlist.json");
        // The manager saves to the json file after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Sets the shuffle mode on the screen's playlist and on the service's playlist, reshuffling
     * each when turning shuffle on. Turning it off only changes the mode field here. The choice is
     * committed to the shared preferences synchronously and an optional toast confirms it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When isSameAs holds between the service's playlist and this screen's, the
                // service's playlist is not shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name()).commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and directly on the screen's playlist,
     * updates the indicator, and commits the choice to the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name()).commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is created once with empty text and then has its
     * text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track and
     * playback state. If the service plays a different playlist (matches fails and isSamePlaylist
     * fails), the service is left untouched; with no service playlist the new one is passed over
     * as is.
     */
    private void updatePlaylistForService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // Callers have already assigned playlist to newPlaylist, so this compares the
                // service's playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current; otherwise the item is searched for in the new playlist,
                    // first by item and then by URI. Example: the service plays item X at its
                    // index 3 and the new list holds X at 5, so index 5 becomes current.
                    if (serviceIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which is not a valid index, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied over so the new playlist reports the same
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with tintColor, SHUFFLE keeps the icon and
     * uses accentColor. Both colors come from applyThemeColors, so this must run after it to match
     * the theme.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = tintColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor; the filter applied at the end decides the final
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Chooses accentColor for the transport buttons and text labels and tintColor for the shuffle
     * and repeat indicators. -1 means no swatch is known, so the toolbar theme's base color is
     * used; if the theme cannot be resolved, accentColor keeps its earlier value. tintColor starts
     * equal to accentColor and is replaced by the theme's accent when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getBaseColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchColor) {
        // A toolbar swatch of -1 leaves the controls' background unchanged; swatchColor is passed
        // on even when -1, which makes applyThemeColors fall back to the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Reconciles cache records with the playlist in the background and reports whether any record
     * changed. Pinned items whose file is gone or whose caching is disabled get setItemFlag false;
     * unpinned DOWNLOADED items are pinned when kept on disk or reset to NONE; queued items are
     * enqueued when auto-download is on. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio361874 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keep = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceUsingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so no row
                    // matches the current item.
                    AudioItem currentItem = serviceUsingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked per track so the cancel(true) in onStop ends the loop
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean matched = playlistItem.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A pinned entry stays pinned only while caching is enabled
                                    // and its file still exists.
                                    if (!(keep && activity.hasCachedFile(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.hasCachedFile(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download enqueues queued entries only for playable,
                                // non-live tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isPlayable() && !playlistItem.source.isLive()) {
                                        activity.cacheService.enqueueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceUsingPlaylist || !matched)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service; an idle service leaves its state as it is.
                            if (serviceUsingPlaylist && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pinning and downloaded-state reconciliation run;
                    // playback states are not touched.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keep && activity.hasCachedFile(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && activity.hasCachedFile(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a pin was removed or a downloaded entry was
                                // pinned or reset, since the other paths continue past it.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when the background pass changed something and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True for any non-null string differing from lastBadHtml; null is never new. onPrepareDialog
     * uses it to decide whether to fetch live stream metadata.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * On connection the service is taken from the binder's reference and the playlists are
     * reconciled. If the service holds a non-empty playlist that is the same playlist, this screen
     * adopts the service's instance and gives it to the adapter; if the service's playlist is
     * missing or empty, the service gets this screen's playlist. Then any pending autoplay runs
     * and the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioService) ((ServiceBinder) service).serviceReference.get());
            serviceBound = true;
            bindSeekBar();
            // audioService is used without a null check here, so the binder is expected to carry a
            // live service reference.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // setPlayOnLoad(false) keeps the service from starting playback just
                        // because a playlist was attached.
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // An explicit autoPlayTrack wins over autoPlayPending; both are cleared so the
                // autoplay happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is told to use audio_cache.dat as its active cache and is
     * passed this screen's own cache file name for merging.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio361874_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playerBinding = null;
        }
    };
    /**
     * Runnable driven by BlinkTimer that flips the current-time label between VISIBLE and
     * INVISIBLE on each tick while playback is paused; the Paused handler starts it and the other
     * states stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                TextView textView = currentTimeView;
                // The view alternates between VISIBLE and INVISIBLE, so the layout does not shift
                // while blinking.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                // Flipped after each tick, so the next tick shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and time label, and
     * reposts itself only while isPlaying is true. onStop nulls seekBar, which ends the chain on
     * its next run.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00; SeekBar clamps the -1 progress to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Starting colors kept until applyThemeColors replaces them with theme or swatch colors.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * playback of that row.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each item's id is the track position and its group is the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone radio.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by the metadata callbacks when a fetch ends. The task fields are cleared at once, and
     * the dialog work is posted to the main-thread handler: the loading dialog is removed, the
     * info fields are filled and the info dialog is shown. A null or LoadResult.none() result
     * gives just the title; any other result adds its description and the listener and bitrate
     * lines.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (result == null || result == LoadResult.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Station" with description "Jazz" becomes "Station", two
                        // line separators, then "Jazz".
                        trackInfoTitle = result.getDescription().length() > 0 ? item.title + newLine + newLine + result.getDescription() : item.title;
                        trackInfoShoutcast = "" + getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the running task and pending item so nothing is left to resume after recreation.
     */
    void stopTrackInfoLoading() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the stored scroll so the next prepare of the dialog starts at the top.
     */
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

    /**
     * Routes the control buttons. Play always hands this playlist to the service and starts it at
     * the playlist's current index. Pause and stop go to the service. Prev and next go to the
     * service only while it owns this playlist, and otherwise move the local selection and redraw.
     * Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int playlistTrackIndex;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Pressing play takes the service over for this playlist even if it was
                    // playing another screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        playlistTrackIndex = playlist.getCurrentIndex();
                    } else {
                        playlistTrackIndex = 0;
                    }
                    playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", playlistTrackIndex);
                    playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, writing system settings needs no
     * runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackMenu. The value -1 means
        // the item was not created by this screen.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateTrackMenu; groups 11 to 19 are cache and playback
        // actions handled below, and any other group goes to the superclass.
        int groupId = item.getGroupId();
        // The info action only records the track and shows the loading dialog; onPrepareDialog for
        // id 3 starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    track.source.isLive();
                    pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound actions first need the write-settings grant; if it is missing, the system
            // settings screen is opened and onActivityResult continues the chain to the storage
            // permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares a plain-text line for the track; when the built text is empty the app name is
            // shared instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppResources.getAppName(this, appNameResId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-then-play for a playable, non-live track. A play PendingIntent carries the
            // index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, so the service can rebuild the playlist when the download completes.
            // It is given to the bound cache service, or sent with a DOWNLOAD intent when the
            // cache service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isPlayable() && !track.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // separate requests do not reuse one another's PendingIntent.
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.ralreria.Cita.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio361874_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ralreria.Cita.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio361874_PlaylistManager.createLoadIntent(this, "Audio361874_playlist.json");
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent leads to the error toast below instead of a
                        // download.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, directly through the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isPlayable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the cache service bound; without it the item falls through to
            // return true with nothing done.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the row is the current track of the service's
                // playlist; playOnLoad is cleared first so a reload does not resume playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // For the service's current track, restarting seeks to 0 and resets its stored
            // progress; for any other row only the stored progress is reset. The list is redrawn
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the track's cached file, directly through the bound cache service or through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ralreria.Cita.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the item as handled, even when its preconditions failed
        // and nothing happened.
        return true;
    }

    /**
     * Step two of the sound chain: the pending type and index are recorded, and if storage write
     * permission is missing a rationale dialog or the system prompt is shown, with the type as
     * request code so onRequestPermissionsResult can map it back. With permission already granted
     * the sound is set at once and the pending state cleared.
     */
    private void requestRingtonePermission(final int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other choice or a cancel clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds type here, so the request code
                                // is the same menu group.
                                ActivityCompat.requestPermissions(Audio361874.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // Types 1, 2 and 3 map to the ringtone, notification and alarm RingtoneManager types; any
        // other value sets nothing.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Menu type 3 maps to the alarm sound.
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Step one of the sound chain: after confirmation, opens the system write-settings screen for
     * this package with request code 50, which onActivityResult matches. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this app's package, so the settings screen opens
                        // on its own entry.
                        intent.setData(Uri.parse("package:com.ralreria.Cita"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Type is a RingtoneManager sound type, which getRingtoneTypeName also accepts and which
     * throws on anything else. External storage must be mounted. Live streams are refused. A
     * ringtone on a device without a phone radio is refused.
     */
    private void setRingtone(int playlistTrackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                // An out-of-range index leaves track null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(playlistTrackIndex)) {
                    track = playlist.getItem(playlistTrackIndex);
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the track, the playlist folder and the sound
                        // type; its result comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.ralreria.Cita.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row, playback state and current track before the screen
        // leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with the START action and registers the service, ringtone and
        // playlist receivers. Each receiver field is null after onStop, so each is registered once
        // per start.
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // serviceBinding prevents a second bindService while the first connection is still
        // pending.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ralreria.Cita.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Cita.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Cita.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Cita.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Cita.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Cita.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Cita.Audio361874.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection arrives, so the seek bar stays disabled unless a service
        // reference remains from an earlier start.
        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters all receivers and drops cached view references,
     * so every start re-registers from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio361874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed binding and a bind still in flight when the activity stops are both undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling titleView makes the next bindSeekBar take the title from the service again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a new expand and a SAVED
     * status reloads the saved file, accepting it if up to 86400000 ms (24 × 60 × 60 × 1000, one
     * day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio361874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info, dialog 3 an indeterminate progress while info loads. Cancelling
     * dialog 3 cancels the fetch and removes the dialog so the next showDialog(3) builds it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a recreated activity from showing the dialog
                        // again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each of title, artist, album, year, listener info and description is copied
     * in, and an empty field hides its heading, divider and text. For dialog 3, the fetch for
     * pendingTrackItem is started here, so the work begins each time the loading dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                        // Without a description the method returns here, so the saved scroll
                        // position is applied only when a description is shown.
                        return;
                    }
                    return;
                }
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descView != null) {
                    descView.setText(trackInfoDescription);
                    descView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting runs the scroll after layout, when the description text has a
                        // measured height to scroll through.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are fetched with MetadataFetchTask only when their URI differs from
                // lastBadHtml; otherwise the dialog shows with an empty result at once.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback streamCallback = new Audio361874TrackListener(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.none());
                    return;
                }
                pendingTrackItem = item;
                InfoCallback callback = new Audio361874TrackInfoCallback(this, item);
                // Asset tracks are read from the app's assets, with other tracks going through
                // CacheFetchTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and item are cleared and a
                        // refresh task is posted instead of leaving the loading dialog waiting.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio361874TrackRefreshTask(this, item));
                        }
                        return;
                    }
                }
                CacheFetchTask fetchTask = new CacheFetchTask(callback);
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next loop pass and a toast says that no track info came.
            if (handler != null) {
                handler.post(new Audio361874TrackErrorTask(this));
            }
        }
    }

    /**
     * Pins share as an action with its icon or removes it, and keeps refresh only when
     * needRefreshAction is set. A spinner requested before the menu existed is shown now that the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                shuffleMenu = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int subMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMenu = repeatSubmenu.findItem(subMenuId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the info dialog state, a pending info fetch, refresh flags and the title. The dialog's
     * scroll is read from the live view only while it is shown; otherwise the TrackInfoScrollY key
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves list position and playback state before requesting a new expand.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String trackText = "";
                // Share prefers what the service has loaded, whichever playlist it came from,
                // adding the URL for URL items; otherwise it uses this playlist's current item.
                // With nothing to share the app name is used.
                if (audioService != null && audioService.isLoaded()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppName(this, appNameResId)) : trackText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items apply the mode but report unhandled, so the superclass also sees
                // the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parent checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Records the text in statusText even when no title view exists, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Result of the write-settings screen (request code 50). If the grant now exists and a request
     * is pending, the chain moves on to the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingPermissionIndex == -1)) {
                    requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the pending sound types; a grant sets the sound for the stored
     * index. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The pending state is cleared in every case afterwards.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes this screen did not
        // issue.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout once delayed ads are allowed.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and the list, restores saved state, and then either builds the playlist
     * or requests it from the manager. recyclerView must exist in the layout, because later code
     * uses it without null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio361874_activity_title);
        // The music controls are inflated from a stub into the layout before any control lookups
        // below.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevControl = (ImageButton) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setOnClickListener(this);
        }
        ImageButton nextControl = (ImageButton) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setOnClickListener(this);
        }
        ImageButton shuffleControl = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setOnClickListener(this);
        }
        ImageButton repeatControl = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppResources.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog fields, the status title and the refresh flags from a previous
        // instance.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as restoring track info too. It forces an immediate load
            // with a maximum age of 0 instead of accepting a cached list.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // Any AutoPlayTrack extra is kept until the service and playlist are both ready.
            this.autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, the expandable case loads the saved file and the plain case
        // builds the playlist from the resource arrays right away. When it is busy loading or
        // expanding, the result arrives later by broadcast, and only a fresh start recomputes the
        // expandable flags.
        if (!Audio361874_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio361874_track_types, R.array.Audio361874_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh launch accepts a saved playlist up to 86400000 ms (one day)
                // old, while recreation with the info dialog showing or pending passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key must match the one in expandPlaylist; isSamePlaylist comparisons with
                // the service's playlist depend on it.
                builder.playlistKey = "Audio361874/playlist_828772_633959_361874";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio361874_track_files,
                        R.array.Audio361874_track_titles, R.array.Audio361874_track_descriptions,
                        R.array.Audio361874_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                this.playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio361874_track_types, R.array.Audio361874_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio361874_PlaylistManager.isExpanding(this)) {
                // A manager still expanding keeps the refresh spinner running, shown once the menu
                // is created.
                showRefreshProgress();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved by
     * savePlaybackState. A pending autoplay runs only if the service is preparing, or paused on a
     * different playlist; either way the autoplay flags are cleared so it is never retried.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio361874));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences uses a file private to this activity, unlike getPrefs, whose file is
            // shared by the audio screens.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean matched = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isPreparing()) {
                        playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused() && !matched) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean matched = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isPreparing()) {
                        playTrack(0);
                    } else if (this.audioService.isPaused() && !matched) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state and
     * current index in the activity's preferences, committed synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // No fully visible row is stored as row 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the track current and, when a service exists and the adapter has an item at the index,
     * gives the service this playlist and sends a play intent for it. Binds again if the
     * connection was lost, letting onServiceConnected refresh the controls; otherwise refreshes
     * them here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling titleView makes bindSeekBar take the title from the service.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    /**
     * Looks up the seek bar and enables it only while the service owns this playlist. For a loaded
     * track it sets max to the duration, shows position and total time, and starts the one-second
     * updater while playing; a service position or duration of -1 shows 0:00. Its change listener
     * is replaced on every call.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isServicePlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int current = this.audioService.getPosition();
                    if (current != -1) {
                        this.seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; while another playlist plays the drag moves only
                        // the label and the service is not touched.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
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
                // Button visibility follows isPlaying once the service owns this playlist.
                updateControlVisibility(this.audioService.isPlaying());
            }
        }
    }

    /**
     * With the refresh item present the spinner is shown now; otherwise refreshSpinning asks
     * onCreateOptionsMenu to show it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning so a menu created afterwards does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to load the json file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ralreria.Cita.Audio361874.PlaylistManager.action.LOAD", null, this, Audio361874_PlaylistManager.class);
        loadIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361874_playlist.json");
        loadIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The save intent carries only the file name, so the playlist to write is put in the manager's
     * shared slot first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ralreria.Cita.Audio361874.PlaylistManager.action.SAVE", null, this, Audio361874_PlaylistManager.class);
        saveIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361874_playlist.json");
        Audio361874_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(saveIntent);
    }
}
