/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, driving a
 * bound AudioService by intents and following it through local broadcasts. The playlist comes from
 * resource arrays, or from Audio361872_PlaylistManager, whose broadcasts let
 * PlaylistManagerReceiver install it, hand it to the player and attach the adapter. onStart binds
 * the player and registers receivers, and onStop undoes both. Shuffle and repeat modes live in
 * SharedPreferences and are pushed into both playlist copies. Row menus open a fetched track info
 * dialog, set sounds after permission checks, share, or act on the download cache.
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
 * Implements the two PlaylistAdapter listener interfaces, whose callbacks onTrackClicked and
 * onCreateTrackMenu receive a row index, and View.OnClickListener for the control buttons wired in
 * onCreate.
 */
public class Audio361872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean initialized = true;

    /**
     * Holds -1 until onCreate resolves it through AppResources; both share actions pass it to
     * AppResources.getAppName to build the fallback text when no track text is available.
     */
    int appNameResId = -1;

    // Context menus
    private static final int CM_SET_RINGTONE =       1;
    /**
     * The ringtone, notification and alarm values are reused below as permission request codes, so
     * the code chosen in onContextItemSelected flows through setAsSound and comes back unchanged
     * in onRequestPermissionsResult.
     */
    private static final int CM_SET_NOTIFICATION =   2;
    private static final int CM_SET_ALARM =          3;
    private static final int CM_SHARE =              4;
    private static final int CM_TRACK_INFO =         6;
    /**
     * onContextItemSelected handles these cache and transport groups, while onCreateTrackMenu in
     * this class adds only the info, ringtone, notification, alarm and share groups.
     */
    private static final int CM_CACHE_PLAY =         11;
    private static final int CM_CACHE_DOWNLOAD =     12;
    private static final int CM_CACHE_CANCEL =       13;
    private static final int CM_PLAY_TRACK =         14;
    private static final int CM_RESUME_TRACK =       15;
    private static final int CM_PAUSE_TRACK =        16;
    private static final int CM_STOP_TRACK =         17;
    private static final int CM_REWIND_TRACK =       18;
    private static final int CM_CACHE_DELETE =       19;

    // Custom dialog
    static final int CUSTOM_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog: CUSTOM_DIALOG_ID is the track info dialog and
     * PROGRESS_DIALOG_ID the spinner shown while its data is fetched; onPrepareDialog for the
     * progress id is what starts the fetch.
     */
    static final int PROGRESS_DIALOG_ID = 3;

    // Activity request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permissions request codes
    private static final int REQUEST_SET_RINGTONE = CM_SET_RINGTONE;
    /**
     * Each permission request code equals its context-menu group, so setAsSound can take either
     * one and its switch matches both.
     */
    private static final int REQUEST_SET_NOTIFICATION = CM_SET_NOTIFICATION;
    private static final int REQUEST_SET_ALARM = CM_SET_ALARM;

    // Pending requests
    private int pendingRequestCode = -1;
    /**
     * A request kept across an asynchronous permission prompt or settings screen; -1 in either
     * field means nothing is pending, and the cancel, denial and completion paths put both back to
     * -1.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private StreamType playerType = StreamType.STREAM;

    // Toast
    private Toast toast = null;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Colors
    private int inactiveColor = 0xdfffffff;
    /**
     * inactiveColor tints the play, pause, previous and next buttons and the time and title texts;
     * toolbarColor tints the shuffle and repeat indicators in their off state. applyThemeColors
     * recomputes both from the toolbar theme or a swatch text color.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Background of the music controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    // Player service
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; methods test cacheService for null and fall back to
     * AudioCacheService intents when it is absent.
     */
    private boolean cacheBound;

    // Background tasks
    private CacheSyncTask cacheSyncTask;

    // Receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Local Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // Track info
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these, onPrepareDialog renders
     * them, and onSaveInstanceState and onCreate carry them across recreation, so a dialog open
     * during rotation comes back with the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Getting track info
    AudioItem pendingTrack;
    /**
     * pendingTrack names the item whose info is being fetched and trackInfoTask the running fetch;
     * they are cleared when showTrackInfo runs, when the progress dialog is cancelled, or when the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value; when they are equal,
     * onPrepareDialog shows empty info instead of starting a metadata fetch. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * playlistExpandable is true when the track arrays need expanding, so the playlist arrives
     * through Audio361872_PlaylistManager broadcasts; it drives the refresh item, saving in onStop
     * and reloading in onRestart. pendingAutoPlay, when true, plays track 0 once both the playlist
     * and the player service are present.
     */
    private boolean pendingAutoPlay;

    // Retaining instance
    private boolean retainingInstance;

    // RecyclerView
    protected RecyclerView recyclerView;

    // LinearLayoutManager
    protected LinearLayoutManager layoutManager;

    // "Refresh" action
    private MenuItem refreshItem;
    /**
     * progressPending remembers a spinner request made before the refresh menu item existed, and
     * onCreateOptionsMenu replays it; needRefresh decides whether that item is kept.
     * showingTrackInfo is true while the info dialog is open.
     */
    private boolean progressPending;
    private boolean needRefresh;
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    // Playlist loaders
    private AudioCacheApi playlistLoader;

    // Adapter targets
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are assigned only here; onCreateTrackMenu uses them to add items and
     * onContextItemSelected checks them again before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Time text
    private SeekBar seekBar;
    /**
     * Views looked up lazily through findViewById and cached; onStop clears seekBar and
     * trackTitleView so the next update looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Blinking
    private boolean blinkVisible = false;
    /**
     * BlinkTimer repeatedly runs BlinkRunnable to flash the current time while paused; it is
     * started on the Paused state and stopped on Stopped, Playing and Preparing, where the time
     * view is forced visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkRunnable());

    // Periodic seek bar update
    private Runnable seekUpdater = new SeekUpdater();

    // Now Playing text
    private TextView trackTitleView;

    // Play button
    private ImageButton playButton;

    // Pause button
    private ImageButton pauseButton;

    // UI update handler
    private final Handler uiHandler = new Handler();

    // Display
    private int displayRotation = -1;

    // App state
    private String statusText;

    // Auto play
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart and unregistered in onStop on the local broadcast manager, like the
     * other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connection the activity and player settle on one playlist: the player's copy wins when it
     * has tracks and is the same playlist, while a null or empty player playlist receives the
     * local one. Pending autoplay then runs, and the shuffle and repeat icons are redrawn from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service; this cast relies on AudioService's
            // binder being a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A connection made while playback is paused restarts the blinking time display, which
            // the receiver would otherwise start only on a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0)
                {
                    // Adopting the service's object keeps one shared instance, so index changes
                    // the player makes show up in the adapter without copying. A non-empty service
                    // playlist that is a different playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex 0 with play-on-load off hands the playlist over without
                        // asking the service to start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // Autoplay pending track index, or track zero if pending autoplay
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // getShuffleMode and getRepeatMode read the stored preferences first, so the icons
            // reflect saved choices even when the service held other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Keeps only the cache service reference and flag; playlistLoader is dropped on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Makes audio_cache.dat the active cache, then passes this activity's own cache file
            // name to mergeAndDeleteCache.
            cacheService.setActiveCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio361872_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Yields "audio_event": the lower-cased activity type plus a fixed suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects a row and asks the player to play it: the local current index is set, the adapter's
     * item checked, the playlist synced into the service and a play intent with the row index sent
     * through startService. With audioService still null only the local index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // Synchronize playlist, and set start index
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                // Play track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The TRACK_INDEX extra tells the service which row to start; startService keeps
                // the service running independently of the binding that onStop releases.
                playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", index);
                startService(playIntent);
                // updateSeekBar writes the title only while trackTitleView is null, so clearing it
                // makes the next update show the new track's title.
                trackTitleView = null;

                // Reached when the service object is still held but its connection was lost;
                // rebinding restores serviceBound and runs the connection callback again.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Returns true when there is no TelephonyManager, and false only when the phone type is
     * PHONE_TYPE_NONE; on such devices the ringtone option is hidden and refused.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Permissions
    private boolean canWriteSettings()
    {
        // Before Android 6.0 writing system settings needs no runtime grant, so the answer is
        // true; from 6.0 it follows Settings.System.canWrite.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
                canWriteSettings = true;
            else
                canWriteSettings = false;
        }
        return canWriteSettings;
    }

    /**
     * When the options menu has not been created yet, the request is stored in progressPending and
     * onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    /**
     * True only when both the player and the local playlist exist and isSamePlaylist says the
     * player holds this playlist; seeking, play/pause visibility and player broadcasts are acted
     * on only in that case.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences; setupRecyclerAdapter scrolls back to it. The playback state name and current
     * track are written too, and commit writes synchronously before onPause returns.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null &&
                message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ralreria.Cita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to both the player and the local playlist, redraws the icon and persists
     * it, so getRepeatMode returns it on the next start; a toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The player's playlist gets the
     * mode too, and is shuffled only when its order is not the same as the local copy just
     * shuffled, so a shared order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean hasSameOrder =
                        playlist != null ?
                                audioServicePlaylist.isSameAs(playlist) :
                                false;
                if (!hasSameOrder)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Asks the manager service to read Audio361872_playlist.json, passing maxAge in milliseconds;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver. For example 24 * 60 * 60 * 1000 gives 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ralreria.Cita.Audio361872.PlaylistManager.action.LOAD", null, this, Audio361872_PlaylistManager.class);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361872_playlist.json");
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * statusText keeps the last title set, so onSaveInstanceState can restore it and the receiver
     * can tell whether the no-track text is showing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar and time labels from the player. The bar is disabled unless this
     * playlist is the one playing. Once a track is loaded the maximum is the duration and the
     * progress the position, and -1 from either shows 0:00. While playing, seekUpdater is posted
     * to run after 1000 ms.
     */
    private void updateSeekBar()
    {
        // Looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getCurrentTitle());

                    int currentPosition = audioService.getPosition();
                    String currentTimeStr;
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeStr = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);

                    int duration = audioService.getDuration();
                    String totalTimeStr;
                    if (duration != -1)
                        totalTimeStr = TimeFormatter.format(duration);
                    else
                        totalTimeStr = "0:00";
                    setTotalTimeText(totalTimeStr);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags are acted on: the player
                // seeks only while this playlist is playing, but the label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                String progressStr = TimeFormatter.format(progress);
                                setCurrentTimeText(progressStr);
                            }
                        }
                    }
                });

                // Play and pause visibility then follows the player's actual state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Each run shows or hides the current time according to blinkVisible and then flips it, so
     * successive timer ticks alternate visible and invisible.
     */
    private final class BlinkRunnable implements Runnable
    {
        BlinkRunnable()
        {
        }

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the player reports playing, so the updates end once
     * playback stops, the service reference is gone, or onStop has cleared seekBar.
     */
    private final class SeekUpdater implements Runnable
    {
        SeekUpdater()
        {
        }

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                SeekBar seekBar = Audio361872.this.seekBar;
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String currentTimeStr;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTimeText(currentTimeStr);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    }

    /**
     * Registers a playlist built without tracks, holding the key, stored modes and this class name
     * as id, then asks the manager to expand the track resource arrays into it and save the result
     * to the json file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.ralreria.Cita.Audio361872.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                   Audio361872_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio361872/playlist_828772_633959_361872";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio361872_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361872_track_files);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361872_track_titles);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361872_track_descriptions);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361872_track_types);
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361872_playlist.json");
        intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * list index. Autoplay needs both the playlist and the service, and starts only when the
     * player is stopped or paused on another playlist, so a track already playing from this list
     * is not restarted.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio361872));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Parsed as Stopped || (paused && !isSamePlaylist): a stopped player always gets
                // the track, a paused one only if it holds a different playlist. autoPlayTrack is
                // consumed even when nothing is played.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    audioService.isPaused() && !isSamePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay requested there is nothing to clear, so the method returns
                // early.
                if (!pendingAutoPlay)
                    return;

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, means the row has no adapter position
     * and is ignored.
     */
    @Override
    public void onTrackClicked(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id is the action constant and its item id the row index, which
     * onContextItemSelected reads back. Out-of-range rows get no menu; a row without an item gets
     * a generic title and no info entry. The ringtone item also requires telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (!playlist.isValidIndex(index))
                return;

            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(CM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(CM_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(CM_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Clears the fetch state, then posts the dialog work to uiHandler; the handler was created
     * with the activity, so the dialogs are changed on the main thread whichever thread delivered
     * the result.
     */
    private void showTrackInfo(AudioItem item, LoadResult result)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
            uiHandler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG_ID);

                            // A null or none result gives just the item title and no stream
                            // section. Otherwise a non-empty description follows after an empty
                            // line, for example title Jazz FM with description Live shows Jazz FM,
                            // an empty line and Live, and the stream section lists status,
                            // listeners, peak, maximum and bitrate on separate lines.
                            if (result == null || result == LoadResult.none())
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                String separator = System.getProperty("line.separator");
                                trackInfoTitle =
                                    result.getDescription().length() > 0 ?
                                        item.title + separator + separator + result.getDescription()
                                            :
                                        item.title;
                                String statusline =
                                    getString(
                                        result.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline);
                                trackInfoShoutcast =
                                    statusline + separator +
                                        getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(result.currentListeners),
                                            Integer.valueOf(result.uniqueListeners)) + separator +
                                            getString(R.string.metadata_peak_listeners,
                                                    Integer.valueOf(result.peakListeners)) + separator +
                                            getString(R.string.metadata_max_listeners,
                                                    Integer.valueOf(result.maxListeners)) + separator +
                                            getString(R.string.metadata_bitrate,
                                                    Integer.valueOf(result.bitrate));
                            }
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections; the scroll position starts at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            // showDialog creates the dialog once and calls onPrepareDialog on each
                            // showing, which copies these fields into the views.
                            showDialog(CUSTOM_DIALOG_ID);

                            isNewBadHtml(item.uri);
                        }
                    }
            );
    }

    /**
     * Shows a stream's statistics; the stream listener Audio361872TrackListener calls it.
     */
    static void handleTrackData(Audio361872 activity, AudioItem item, LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    /**
     * Ends the track info fetch, as showTrackInfo does.
     */
    static void stopTrackInfoLoading(Audio361872 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
    }

    /**
     * A zero offset makes the next onPrepareDialog scroll the description back to the top.
     */
    static void updateTrackInfoViews(Audio361872 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * A dialog kept from an earlier track starts again at its top.
     */
    static void prepareTrackInfoDialog(Audio361872 activity)
    {
        if (activity.trackInfoView != null)
            activity.trackInfoView.scrollTo(0, 0);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so
     * onPrepareDialog shows empty info for it.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; without it, or with a
     * null or empty name, the file counts as missing.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Both buttons share okClickListener, which tells them apart by whichButton; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.yes, okClickListener).
                setNegativeButton(android.R.string.no, okClickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Records the pending action before asking, because the answer arrives later in
     * onActivityResult with REQUEST_WRITE_SETTINGS, which rechecks canWriteSettings and resumes
     * setAsSound with these values. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user can let this package
                                // modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralreria.Cita"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, okClickListener, cancelListener);
    }

    /**
     * Builds the share text for an item. With title Song, artist Ann, no album and year 1999 it
     * gives Song (Ann, 1999); a URL item then gets its uri appended after a space. An empty title
     * falls back to the uri, and the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null &&
                nowPlayingText.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist ||
                    hasAlbum ||
                    hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }
                if (audioItem.isUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                nowPlayingText = audioItem.uri;
                if (nowPlayingText == null ||
                    nowPlayingText.length() <= 0)
                    nowPlayingText = "";
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * themeColor -1 means no swatch text color: inactiveColor then comes from the toolbar theme's
     * base color, or keeps its current value when no toolbar theme is set. toolbarColor is the
     * theme's accent derived from inactiveColor. Both are then applied as SRC_IN tints and text
     * colors.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                inactiveColor =
                        ThemeUtils.getBaseColor(
                                ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else
            inactiveColor = themeColor;

        toolbarColor = inactiveColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemeStyle(this, toolbarTheme),
                            inactiveColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(inactiveColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(inactiveColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(inactiveColor);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the row is not a valid item,
     * when it is a live stream, or when a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralreria.Cita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * pendingRequestCode and pendingTrackIndex are set first because the permission answer arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex. Without
     * WRITE_EXTERNAL_STORAGE the method returns after asking and leaves them set; with it, the
     * matching sound type is started at once and both are reset.
     */
    private void setAsSound(int type, final int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio361872.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, okClickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(Audio361872.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);

            // An attempt will be made to set the ringtone when the permission request is approved
            return;
        }

        switch (type)
        {
            case REQUEST_SET_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Exactly one of play and pause is visible: pause only when the player is playing and holds
     * this playlist, otherwise play.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Update visibility of buttons.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in toolbarColor, and SHUFFLE keeps the current drawable
     * tinted inactiveColor, so the on state stands out by color alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int colorFilter;
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = toolbarColor;
                    break;

                case SHUFFLE:
                    colorFilter = inactiveColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in toolbarColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain repeat icon, both ending tinted inactiveColor by the call after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int colorFilter;
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = toolbarColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = inactiveColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles cache entries with the cache preferences and the player, off the UI thread. The
     * activity field must be set before execute, since doInBackground reads the playlist and
     * services through it. The result tells whether any entry changed, and onPostExecute then
     * refreshes the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio361872 activity;

        @Override
        protected final Boolean doInBackground(Object... ignored)
        {
            boolean changed = false;

            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;
            // Without a playlist or a bound cache service there is nothing to compare, so false is
            // returned.
            if (playlist == null || cacheService == null)
                return changed;

            boolean autoCache = CachePreferences.isCacheEnabled();
            boolean wifiOnly = CachePreferences.isDownloadEnabled();

            AudioService audioService = this.activity.audioService;
            if (audioService != null)
            {
                // When the player holds another playlist, an empty item is taken as the current
                // one, so no row matches it.
                boolean isPlaylistPlaying =
                        this.activity.playlist.isSamePlaylist(audioService.getPlaylist());

                AudioItem currentItem =
                        isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;

                    boolean isCurrentItem =
                            audioItem.matches(currentItem);

                    if (cacheService.containsItem(uri))
                    {
                        CacheItem cacheItem = cacheService.getItem(uri);

                        // A pinned entry stays pinned only while caching is enabled and its file
                        // exists; otherwise the pin is cleared. An unpinned DOWNLOADED entry is
                        // pinned when both hold, or reset to NONE when they do not.
                        if (cacheItem.pinned)
                        {
                            boolean cache =
                                    autoCache && this.activity.cachedFileExists(cacheItem.filename);
                            if (!cache)
                            {
                                cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean cache =
                                    autoCache && this.activity.cachedFileExists(cacheItem.filename);
                            if (cache)
                                cacheService.setItemFlag(uri, true);
                            else
                                cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // cacheState is read from the entry fetched above. A QUEUED entry is
                        // handed to the download queue when wifiOnly is set and the item is
                        // playable and not live; a PLAYING or STREAMING entry that is not the
                        // player's current item is marked STOPPED.
                        if (wifiOnly &&
                            cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isPlayable() &&
                                !audioItem.source.isLive())
                                cacheService.enqueueDownload(audioItem.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                  cacheState == CacheItem.CacheState.STREAMING) &&
                                 (!isPlaylistPlaying || !isCurrentItem))
                        {
                            cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Only the player's current item gets past this test; it is marked STREAMING
                    // or PLAYING while playing, PAUSED while paused, and left as is otherwise.
                    if (!isPlaylistPlaying ||
                        !isCurrentItem)
                        continue;
                    else if (audioService.isPlaying())
                        cacheService.setItemState(uri, audioService.isStreaming() ?
                                                   CacheItem.CacheState.STREAMING :
                                                   CacheItem.CacheState.PLAYING);
                    else if (audioService.isPaused())
                        cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                    else
                        continue;

                    changed = true;
                }
            }
            else
            {
                // Without a player only the pin and DOWNLOADED checks run; entries in other states
                // are skipped and leave changed untouched.
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i)
                {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String uri = audioItem.uri;
                    if (!cacheService.containsItem(uri))
                        continue;

                    CacheItem cacheItem = cacheService.getItem(uri);

                    if (cacheItem.pinned)
                    {
                        boolean cache = autoCache && this.activity.cachedFileExists(cacheItem.filename);
                        if (cache)
                            continue;

                        cacheService.setItemFlag(uri, false);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean cache = autoCache && this.activity.cachedFileExists(cacheItem.filename);
                        if (cache)
                            cacheService.setItemFlag(uri, true);
                        else
                            cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    else
                        continue;

                    changed = true;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Refreshes the list only when the task was not cancelled and some entry changed.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts through the local broadcast
     * manager from onStart until onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ralreria.Cita.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls. Every broadcast is ignored while the
     * player holds another playlist, so playback of another playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only consider playlist intents if current playlist is the one in the player
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.ralreria.Cita.broadcast.STATE_CHANGED".equals(action))
            {
                // Change state
                String stateString = intent.getStringExtra("com.ralreria.Cita.extra.STATE");
                intent.getIntExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Stopped resets the bar and label, shows play, stops blinking with the time
                    // made visible, and blanks the title unless it already shows the no-track
                    // text.
                    case Stopped:
                        // Update state
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinker != null)
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        // Clear track title
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        if (blinker != null)
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;

                    // While preparing, the pause button is already shown and the bar reset, and
                    // the title comes from the service when available.
                    case Preparing:
                        // Set track title if possible
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());

                        updatePlayPauseVisibility(true);

                        if (blinker != null)
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        // Update state
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                            break;
                }

                // Active indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ralreria.Cita.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only while seekBar is cached, that is after an
                // updateSeekBar or reset call since the last onStop.
                if (seekBar != null)
                {
                    int seekPosition =
                            intent.getIntExtra("com.ralreria.Cita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekPositionStr = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(seekPositionStr);
                }
            }
            else if ("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra(
                                "com.ralreria.Cita.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped, a different text blanks
                // the title instead.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ralreria.Cita.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ralreria.Cita.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs playlists that the manager has loaded or expanded, keeps the player in step, and
     * reacts to manager failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                AudioService audioService = Audio361872.this.audioService;
                // Computed before playlist is replaced, so it compares the player's playlist with
                // the previous local one; a player without a playlist counts as same, a missing
                // player as not same.
                boolean isSamePlaylist =
                        audioService != null ?
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist)
                                :
                            false;
                // Stored modes are read before the swap and override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Make sure playlist is valid
                final Playlist loadedPlaylist = Audio361872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back to the json file with the stored modes applied.
                    savePlaylist();

                    // Only when the player had no playlist or the same one does it receive the new
                    // object, with start index 0.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                        isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt by expanding the resource
                // arrays.
                startPlaylistExpand();
            }
            else if ("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, except nothing is saved here since the expand
                // request asked the manager to save after expanding; the spinner stops whether or
                // not a playlist came back.
                AudioService audioService = Audio361872.this.audioService;
                boolean isSamePlaylist =
                        audioService != null ?
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                                :
                                false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Make sure playlist is valid
                final Playlist expandedPlaylist = Audio361872_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                        intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                    // action, stopping the spinner that startPlaylistExpand started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the control bar. Play resends the local playlist and plays its current index, or 0
     * without a playlist; pause and stop only send intents. Previous and next go through the
     * player when it holds this playlist, and otherwise move only the local selection and redraw
     * the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Synchronize playlist, and set start index
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index set in onCreateTrackMenu, and the group id
        // carries the action.
        int index = item.getItemId();
        // RecyclerView.NO_POSITION is -1; an item id of -1 carries no row, so the superclass
        // handles it.
        if (index == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        boolean executed = false;

        switch (item.getGroupId())
        {
            // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the fetch from pendingTrack.
            case CM_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        pendingTrack = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case CM_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // Permission to write system settings is checked first; if missing, the
                    // settings screen is requested and setAsSound runs from onActivityResult after
                    // the user returns.
                    if (canWriteSettings())
                        setAsSound(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;

            case CM_SET_NOTIFICATION:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSound(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;

            case CM_SET_ALARM:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSound(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;

            case CM_SHARE:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // getNowPlayingText wraps its text in the listening_to string, so the
                            // app-name fallback applies only if that result is empty.
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameResId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CM_CACHE_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                        audioItem.isPlayable() &&
                        !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with equal intents and the same code, getService would return the
                        // earlier PendingIntent with its first extras.
                        int requestCode = RequestCodes.next();

                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.ralreria.Cita.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_MANAGER_PREFIX", Audio361872_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.ralreria.Cita.extra.TITLE", trackTitle);

                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on the playlist file, and the whole play intent is wrapped as
                        // autoPlayIntent for the cache download.
                        Intent loadIntent =
                                Audio361872_PlaylistManager.buildLoadIntent(this, "Audio361872_playlist.json");
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(),
                                                                     loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent goes to AudioCacheService.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                // Download and autoplay
                                Intent downloadIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            executed = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case CM_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                        audioItem.isPlayable() &&
                        !audioItem.source.isLive())
                    {
                        // Same split as cache play, but queued without autoplay.
                        if (cacheService != null)
                            cacheService.enqueueDownload(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CM_CACHE_CANCEL:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Play and resume both go through playTrack; these and the cache play case set
            // executed, which drives the analytics calls below.
            case CM_PLAY_TRACK:
            case CM_RESUME_TRACK:
                playTrack(index);
                executed = true;
                break;

            case CM_PAUSE_TRACK:
                // Pause and stop act only on the row that is the current index of the playlist the
                // player holds.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CM_STOP_TRACK:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CM_REWIND_TRACK:
                // Rewinding the current row seeks the player to 0 and resets its stored progress;
                // any other row only has its stored progress reset, which needs the cache service.
                // The list is redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CM_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteFromCache(audioItem.uri);
                        else
                        {
                            Intent removeIntent = new Intent("com.ralreria.Cita.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (executed)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ralreria.Cita.Audio361872.PlaylistManager.action.SAVE", null, this, Audio361872_PlaylistManager.class);
        saveIntent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361872_playlist.json");
        Audio361872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the player, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the player's playlist does not match the local one but is the same playlist, the
        // position is carried over: the player's own index if it still points at the playing item,
        // else the item's position in the new list, else its uri's. For example, index 3 holding
        // another item leads to indexOf on the new list. matches is checked against the playlist
        // field, which both callers have just set to newPlaylist. A different playlist returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validateState();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the player's playback state, so rows show the right
                // indicators.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361872_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the screen and decides where the playlist comes from. The controls stub is inflated,
     * buttons wired, the list set up and saved state restored; then the playlist is requested from
     * the manager, built directly from resource arrays, or left to a manager broadcast already
     * under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361872_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id from the music_controls layout rather
            // than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppResources.getAppNameResId(this);

        boolean gettingTrackInfo = false;

        // Saved values
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // An info dialog open or pending before recreation makes gettingTrackInfo true, which
            // later asks loadPlaylist for a maximum age of 0 instead of 24 hours.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Make sure view is set to the saved value when the dialog is prepared
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play info passed in the launching intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack -1 means no autoplay; otherwise the row plays once the playlist and
            // service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay is reset here, so autoplay in this method comes from the launch extra.
        pendingAutoPlay = false;

        // Unless the manager is loading or expanding, whose broadcast brings the playlist,
        // expandable playlists are loaded from the saved file. Static ones are built straight from
        // resources.
        if (!Audio361872_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable inspects the track types and files arrays; an expandable list needs the
            // manager, so the refresh action is enabled and a saved copy requested.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio361872_track_types,
                                                 R.array.Audio361872_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Load playlist from cache
                long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;  // 24 hours
                loadPlaylist(maxAge);
            }
            else
            {
                // Load now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio361872/playlist_828772_633959_361872";
                Playlist.PlaylistBuilder tracksBuilder =
                        builder.withResources(this, R.array.Audio361872_track_files,
                                           R.array.Audio361872_track_titles,
                                           R.array.Audio361872_track_descriptions,
                                           R.array.Audio361872_track_types);
                tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is at work, the flags are recomputed. After
            // recreation they come from the saved bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio361872_track_types,
                                                     R.array.Audio361872_track_files);

            if (Audio361872_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // The current rotation is recorded in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();

        // Theme defaults apply until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Binds the player and registers the three receivers for the visible period, and onStop undoes
     * each step. The null checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Check current player preference
        playerType = PodcastPreferences.getStreamType(this);

        // The bind uses a START action intent; the connection callback then reconciles playlists
        // and replays pending autoplay.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.ralreria.Cita.audio.action.START", null,
                                            Audio361872.this, AudioService.class);
            startIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralreria.Cita.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralreria.Cita.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralreria.Cita.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralreria.Cita.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralreria.Cita.Audio361872.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Brings the bar up to date at once in case the service is already bound.
        updateSeekBar();
    }

    /**
     * Saves the list position on every pause, and clears retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, returning to the screen reloads according to the manager's status:
     * EXPANDED expands again and SAVED reloads the file with a 24-hour maximum age; other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Update ads
            AdManager.refresh();

            PlaylistStatus status = Audio361872_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);  //  24 hours
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio361872_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough, since bindService was already called even if the
        // connection has not arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and drops references before the superclass tears down the
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Keys here must match the ones onCreate reads. The dialog's scroll offset is captured from
     * its scroll view only while it is showing, so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Button status
        savedInstanceState.putString("StatusText", statusText);
   }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Handles the return from the write-settings screen: with the grant, a pending sound request
     * resumes through setAsSound; without it, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setAsSound(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A -1 swatch leaves the controls background unchanged; the text color goes through
     * applyThemeColors, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; trackInfoView is kept
     * so onPrepareDialog and onSaveInstanceState can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case CUSTOM_DIALOG_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing by button or back clears showingTrackInfo, so the dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        };
                dialog =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, closeClickListener)
                                .setOnCancelListener(cancelListener)
                                .create();
                break;

            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one; without a running task nothing is done.
                cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty; the stream
     * section reuses the artist variables. For the progress dialog, this is where the fetch for
     * pendingTrack starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        ScrollView scrollView;

        if (id == CUSTOM_DIALOG_ID)
        {
            if (showingTrackInfo &&
                trackInfoView != null)
            {
                boolean hasArtist, hasAlbum, hasYear, hasDescription;
                String artistText, albumText, yearText, descriptionText;
                View separator, line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    String titleText =
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);

                    textView.setText(titleText);
                }

                separator = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                artistText = trackInfoArtist;
                hasArtist = artistText != null && artistText.length() > 0;
                if (hasArtist)
                {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                separator = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                albumText = trackInfoAlbum;
                hasAlbum = albumText != null && albumText.length() > 0;
                if (hasAlbum)
                {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(albumText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                yearText = trackInfoYear;
                hasYear = yearText != null && yearText.length() > 0;
                if (hasYear)
                {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(yearText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                artistText = trackInfoShoutcast;
                hasArtist = artistText != null && artistText.length() > 0;
                if (hasArtist)
                {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                descriptionText = trackInfoDescription;
                hasDescription = descriptionText != null && descriptionText.length() > 0;
                if (hasDescription)
                {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(descriptionText);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // content has its height.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            final ScrollView scroll = scrollView;
                            scroll.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null)
            {
                // Live streams use MetadataFetchTask on the uri, unless the uri equals
                // lastBadHtml, which shows empty info at once.
                if (audioItem.source.isLive())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingTrack = audioItem;
                        MetadataFetchTask.LoadCallback callback = new Audio361872TrackListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else
                        showTrackInfo(audioItem, LoadResult.none());
                }
                else
                {
                    pendingTrack = audioItem;
                    InfoCallback callback = new Audio361872TrackInfoCallback(this, audioItem);

                    // Assets are opened by path inside the playlist folder: folder sounds and uri
                    // a.mp3 give sounds/a.mp3, while a null or empty folder leaves the uri as is.
                    // If opening fails, the fetch state is cleared and Audio361872TrackRefreshTask
                    // is posted.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String fileName = audioItem.uri;
                            String trackFolder = playlist.folder;
                            if (trackFolder != null && !"".equals(trackFolder))
                                fileName = trackFolder + "/" + fileName;
                            AssetFileDescriptor fd =
                                    getAssets().openFd(fileName);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null)
                                uiHandler.post(new Audio361872TrackRefreshTask(this, audioItem));
                        }
                    }
                    else
                    {
                        // Other items are read through CacheFetchTask by uri; pendingTrack stays
                        // set until the callback reports.
                        CacheFetchTask task = new CacheFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }

                    // Leave pendingTrack member non-null.
                }
            }
            else
            {
                // With no pending track, for example after a restore, there is nothing to fetch:
                // the progress dialog is closed with an error toast.
                if (uiHandler != null)
                    uiHandler.post(new Audio361872TrackErrorTask(this));
            }
        }
    }

    /**
     * Share is forced into the action bar with its icon; the refresh item is kept only when
     * needRefresh is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu items matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItem =
                        subMenu.
                                findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int modeResId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        modeResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(modeResId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns handled for the items it consumes; the others, including both shuffle items, are
     * also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position, then expands the playlist again from resources.
            case R.id.refresh:
            {
                savePlaybackPosition();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share:
            {
                String nowPlayingText = "";

                // Share text comes from the player when it has a loaded track, skipping a no_track
                // title; otherwise from the local current item. With neither, the app name is
                // used.
                if (audioService != null &&
                    audioService.isLoaded())
                {
                    String streamTitle = audioService.getCurrentTitle();
                    if (streamTitle != null &&
                        streamTitle.length() > 0 &&
                        !streamTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, streamTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                        if (audioItem.isUrl())
                        {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += audioItem.uri;
                        }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameResId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only while a playlist is present.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return handled;
    }

    /**
     * Called with one of the three sound request codes that setAsSound used; the pending track
     * index set there picks the row. The pending values are cleared afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,
                                            RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,
                                            RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex,
                                            RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
