/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or asks a
 * playlist-manager service to load or expand one, shows it in a RecyclerView, and drives a bound
 * AudioService for play, pause, seek, skip, shuffle and repeat. Most commands reach the service as
 * action intents sent with startService, while live state comes back through local broadcast
 * receivers that exist only between onStart and onStop. The playlist field is shared with the
 * service: the service connection, the playlist-manager receiver and syncPlaylistWithService can
 * swap in another instance, and each swap re-points the adapter. Row context menus set system
 * sounds through a settings-write permission step followed by a storage-permission step, share
 * tracks, show track details through two numbered managed dialogs, and manage downloads through
 * AudioCacheService.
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
 * Acts as the click listener for the player buttons and as the adapter's row-tap and
 * row-context-menu listener; refreshPlaylistAdapter passes this activity into the PlaylistAdapter
 * constructor for these roles.
 */
public class Audio361871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   private static boolean enabledByDefault = true;

   /**
    * Holds the last swatch colour other than -1 that onToolbarSwatchReady received, and that
    * method paints it behind the music controls.
    */
   private int toolbarColor;
   /**
    * Obtained in onCreate, before onStart registers any receiver on it, so only broadcasts sent
    * inside this app process reach the three receivers.
    */
   private LocalBroadcastManager localBroadcastManager;

   // Parent activity controls
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Cached button lookups: onCreate and updatePlayPauseButtons call findViewById only while a
    * field is null, and updatePlayPauseButtons always leaves exactly one of the two visible.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
    * every share action falls back to "listening to <app name>" through it when it has no better
    * text.
    */
   int appNameResId = -1;

   /**
    * A request to start track 0 once the playlist and the service both exist; onServiceConnected
    * and refreshPlaylistAdapter act on it and clear it.
    */
   private boolean autoPlayPending;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
    * onServiceConnected and refreshPlaylistAdapter first finds both the playlist and the service
    * acts on it and resets it to -1. It also clears autoPlayPending, so an explicit track always
    * wins over a request for track 0.
    */
   private int autoPlayTrack = -1;

   /**
    * Scroll offset of the track-info scroll view. onSaveInstanceState captures it only while the
    * dialog is up, onCreate restores it, and onPrepareDialog re-applies it through a posted
    * scrollTo; a new result from showTrackInfo resets it to 0.
    */
   int trackInfoScrollY;
   /**
    * These fields hold the contents of the track-info dialog (id 2). setTrackInfo fills them, and
    * the instance-state Bundle carries them so onPrepareDialog can rebuild the dialog after
    * recreation; a null or empty field hides its heading, divider and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Track whose details are being fetched behind the progress dialog (id 3). It is stored as a
    * Parcelable, and in onCreate a restored non-null value counts as a track-info request. It is
    * cleared when the fetch ends, fails or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running fetch for pendingItem; the progress dialog's cancel listener and onDestroy cancel
    * it with interruption allowed.
    */
   TrackInfoTask pendingTask;
   /**
    * Inflated only in onCreateDialog for id 2, so it stays null until the info dialog has been
    * built once; onPrepareDialog and onSaveInstanceState read it.
    */
   private View trackInfoView;
   /**
    * True while the info dialog should be on screen. showTrackInfo sets it, and the OK button or a
    * cancel clears it. It is saved so that after recreation onPrepareDialog fills the dialog again
    * and a new fetch is forced.
    */
   boolean showingTrackInfo;
   /**
    * URI that isNewTrackInfo treats as already handled: a live item with this URI gets no metadata
    * fetch. The field is saved under the LastBad7Html key, and volatile makes a write on one
    * thread visible to reads on any other.
    */
   volatile String lastBadHtml;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Created in onCreate, but its adapter is attached only by refreshPlaylistAdapter, so
    * getAdapter() can be null until a playlist exists; this is why callers null-check the adapter.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * True when Playlist.isExpandable says the track resources must go through the playlist
    * manager. The playlist then arrives asynchronously via PlaylistManagerReceiver instead of
    * being built in onCreate, and onRestart and onStop reload or save it.
    */
   private boolean playlistExpandable;

   /**
    * The Refresh menu item, kept only while needRefresh is set; when it is null,
    * startRefreshSpinner records the request in progressWhenReady instead of showing the spinner.
    */
   private MenuItem refreshItem;
   /**
    * Whether onCreateOptionsMenu keeps the Refresh item; it is set for expandable playlists and
    * survives recreation through the Bundle.
    */
   private boolean needRefresh;
   /**
    * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
    * the spinner once it finds refreshItem, and stopRefreshSpinner clears the flag.
    */
   private boolean progressWhenReady;

   /**
    * The playlist shown by the adapter and handed to the service. Many paths compare it with the
    * service's playlist through isSamePlaylist to decide whether service state concerns this
    * screen, so replacing it changes which broadcasts are acted on.
    */
   private Playlist playlist;
   private AudioCacheApi pendingLoader;

   // Components
   private TextView currentTimeView;
   /**
    * Views looked up on first use. onStop nulls trackTitleView and seekBar so they are fetched
    * again later, and updateSeekBar re-fetches the seek bar on every call.
    */
   private TextView totalTimeView;
   private SeekBar seekBar;
   private TextView trackTitleView;

   // Status
   private String statusText;
   /**
    * Re-read from PodcastPreferences in every onStart.
    */
   private StreamType playerType = StreamType.STREAM;

   /**
    * Display rotation read once in onCreate; -1 until then.
    */
   private int rotation = -1;


   /**************************************************************************/
   /*                                                                        */
   /*   Service Connection                                                   */
   /*                                                                        */
   /**************************************************************************/

   private boolean serviceBound = false;
   /**
    * Set just before bindService and cleared on unbind. Together with serviceBound it keeps
    * onStart from binding twice while a connection is still pending, and it lets onStop unbind
    * even if onServiceConnected never arrived.
    */
   private boolean bindRequested = false;
   /**
    * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every use
    * null-checks it because the binding completes asynchronously after onStart.
    */
   private AudioService audioService;
   /**
    * Connection to the playback service, bound in onStart or playTrack and unbound in onStop. On
    * connect it reconciles playlists and settles any pending auto-play.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // ServiceBinder exposes the service object through serviceReference, so this cast works
         // only for a service running in this same process.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         // Now that position and duration can be read, the seek bar is enabled and filled,
         // provided the service holds this screen's playlist.
         updateSeekBar();

         // A paused service blinks the elapsed time so it reads as paused, as soon as the paused
         // state is known.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
               progressBlinker.start();
            }
         }

         // Synchronize our playlist with the one the service has, so the
         // adapter's contents and scrolling are kept in sync.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A missing or empty service playlist takes ours. startIndex 0 and
            // setPlayOnLoad(false) keep the service from starting by itself; playback begins only
            // through playTrack or the Play button.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setPlayOnLoad(false); // Activity must manually start playback
            }
            else if (playlist.isSamePlaylist(servicePlaylist)) {
               // Use the service's playlist so both sides know if either side has advanced.
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setPlayOnLoad(false); // Activity must manually start playback
               // The adapter is pointed at the adopted service instance, so the rows and the
               // activity read the same playlist object and the same current index.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Example: an intent with AutoPlayTrack = 3 plays index 3 here and clears both
            // requests, so a pending request for track 0 is dropped. Without a playlist this block
            // is skipped and refreshPlaylistAdapter handles the request later.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false; // this overrides any earlier request to play any track
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Make sure player buttons are showing the right things
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared. bindRequested stays set, so onStop still calls unbindService
         // for this connection.
         serviceBound = false;
      }
   };

   /**
    * Connection to the download cache service. On connect it makes audio_cache.dat the active
    * cache and passes this activity's own cache file name to mergeAndDeleteCache; cacheService
    * stays null until this runs.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         cacheService.setActiveCache("audio_cache.dat");
         cacheService.mergeAndDeleteCache("Audio361871_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         pendingLoader = null;
      }
   };

   /**
    * Each receiver field is non-null only while registered: onStart creates and registers it when
    * null, and onStop unregisters and nulls it, so repeated onStart calls never register twice.
    */
   private AudioServiceReceiver audioServiceReceiver = null;
   private SetRingtoneReceiver setRingtoneReceiver = null;
   private PlaylistManagerReceiver playlistManagerReceiver = null;


   /**************************************************************************/
   /*                                                                        */
   /*   Blinker Timer                                                        */
   /*                                                                        */
   /**************************************************************************/

   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the elapsed-time view between visible and invisible, so a paused player
         // shows blinking time. Stopping the blinker leaves the view in whatever state the last
         // tick set, so every stop call is followed by forcing the view VISIBLE.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   /**
    * Visibility to apply on the next blink tick; it is inverted after each tick.
    */
   private boolean timeVisible = false;


   /**************************************************************************/
   /*                                                                        */
   /*   Progress Update                                                      */
   /*                                                                        */
   /**************************************************************************/

   private final Handler handler = new Handler();
   /**
    * Polls the service while audio plays. Each run copies the position to the seek bar and the
    * elapsed label, then reschedules itself one second later only if isPlaying() is still true, so
    * the loop ends by itself on pause or stop. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };


   /**************************************************************************/
   /*                                                                        */
   /*   Internal Constants                                                   */
   /*                                                                        */
   /**************************************************************************/

   private int permissionRequestCode = -1;
   /**
    * With permissionRequestCode, holds which sound type (1 ringtone, 2 notification, 3 alarm) and
    * which track are waiting on the settings-write or storage permission. Both return to -1 when
    * the request completes, is refused or is cancelled.
    */
   private int pendingTrackIndex = -1;

   /**
    * A single Toast is reused, so quick mode changes replace its text instead of queueing several
    * toasts.
    */
   private Toast toast = null;

   /**
    * Starting values only; applyToolbarColors replaces both. colorNormal tints the controls, and
    * colorActive (the theme accent) tints the shuffle and repeat icons when their mode is off.
    */
   private int colorNormal = 0xdfffffff;
   private int colorActive = 0xdfffffff;

   @Override
   protected boolean isToolbarEnabled() { return true; }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio361871_activity_title);
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Life Cycle                                                           */
   /*                                                                        */
   /**************************************************************************/

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio361871_activity_title);

      // Load music controls layout
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps the id from its own layout rather than taking one
         // from the stub.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Set up button handlers for Play and Pause buttons
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      // Set up button handlers for Previous and Next buttons
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      // Set up button handlers for shuffle and repeat indicator icons
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // Set up playlist view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Declares that adapter changes never resize the RecyclerView itself, so it can skip
      // remeasuring when rows change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Get default stream specified in app settings
      if (appNameResId == -1)
         appNameResId = AppResources.getAppNameResId(this);

      // True when the previous instance was showing track info or was still fetching it (a
      // restored pendingItem). An expandable playlist is then reloaded with age limit 0, so
      // listener counts are current when the dialog comes back.
      boolean trackInfoRequested;
      if (savedInstanceState != null) {
         trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoRequested;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            trackInfoRequested = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Puts the saved title line back at once, before the service has reconnected and can
         // report a title.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         // The restored value matters because the branch below, taken while the manager is busy,
         // recomputes playlistExpandable only on a fresh start.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoRequested = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Stays -1 when the intent has no AutoPlayTrack extra; the request is carried until both
         // the service and the playlist are available.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // Create playlist
      if (!Audio361871_PlaylistManager.isLoadingOrExpanding(this)) {
         // Expandable playlists are produced by the playlist-manager service and return through
         // PlaylistManagerReceiver; others are built synchronously from the four resource arrays.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio361871_track_types, R.array.Audio361871_track_files);
         if (playlistExpandable) {
            // If the playlist is expandable and we're not loading it or already expanding it,
            // load or expand it now.  The receiver is called back when the operation is completed.
            needRefresh = true;
            // One day: 60 × 60 × 24 × 1000 = 86,400,000 ms, passed to the manager's LOAD action as
            // the maximum age.
            long maximumAgeMilliseconds = 60 * 60 * 24 * 1000; // 1 day

            // Get refreshed information for current track, so listeners count is not stale.
            if (showingTrackInfo || trackInfoRequested) {
               maximumAgeMilliseconds = 0;
            }

            // needRefresh was set first so the Refresh item is present when the menu is built, and
            // the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            loadPlaylist(maximumAgeMilliseconds);
         }
         else {
            // If the playlist is not expandable, just build it from the resource arrays.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The key and id set here are the ones expandPlaylist also uses.
            builder.playlistKey = "Audio361871/playlist_828772_633959_361871";
            builder = builder.withResources(
                  this,
                  R.array.Audio361871_track_files,
                  R.array.Audio361871_track_titles,
                  R.array.Audio361871_track_descriptions,
                  R.array.Audio361871_track_types);
            builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
            // The saved shuffle and repeat modes go into the builder, so a newly built playlist
            // starts in the user's last modes.
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.playlistId = getClass().getName();
            playlist = builder.build();
            // Attaches or re-points the adapter, scrolls to the saved row, and settles any
            // auto-play request.
            refreshPlaylistAdapter();
         }
      }
      else {
         // The playlist is being loaded or expanded already; the receiver will be
         // called back when the operation completes.
         if (savedInstanceState == null) {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // Bundle stand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio361871_track_types, R.array.Audio361871_track_files);
            needRefresh = playlistExpandable;
         }
         // The spinner shows only while an expansion (not a plain load) is running; if the menu is
         // not built yet, startRefreshSpinner sets progressWhenReady instead.
         if (Audio361871_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front, even when
      // nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ads
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 means no swatch colour yet, so the body-text colour is taken from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Get the type of player to use
      playerType = PodcastPreferences.getStreamType(this);

      // Bind to the service if binding is necessary
      if (!serviceBound && !bindRequested) {
         // Marked before bindService so a second onStart before the connection arrives does not
         // bind again; onStop clears it.
         bindRequested = true;
         Intent intent = new Intent("com.ralreria.Cita.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR reach
      // the screen only between onStart and onStop, and AudioServiceReceiver ignores them unless
      // this screen's playlist is the service's.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ralreria.Cita.broadcast.STATE_CHANGED");
         filter.addAction("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ralreria.Cita.broadcast.POSITION_CHANGED");
         filter.addAction("com.ralreria.Cita.broadcast.TRACK_CHANGED");
         filter.addAction("com.ralreria.Cita.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ralreria.Cita.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ralreria.Cita.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      // Completion broadcasts for the manager's LOAD, EXPAND and SAVE actions plus its ERROR
      // action; this is how asynchronously loaded playlists reach the screen.
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // If the service is already bound (for example on restart) the seek bar is refreshed now;
      // otherwise it is disabled until onServiceConnected calls this again.
      updateSeekBar();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
      // SAVED status reloads with the one-day age limit, and any other status, such as a load
      // already running, is left to finish.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio361871_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(60 * 60 * 24 * 1000); // Expand/reload after 1 day.
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // The scroll row, playback state and current track are saved whenever the screen leaves the
      // foreground; refreshPlaylistAdapter scrolls back to that row later.
      savePlaylistPosition();
      retainingInstance = false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // An unfinished fetch is recorded so onCreate treats the next instance as having requested
      // track info.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is marked showing and its view
      // exists; otherwise the key is not written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady(int color, int bodyTextColor) {
      // -1 means no swatch colour, so the music-controls background is left alone; text and icon
      // colours are reapplied either way.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }

      }
      applyToolbarColors(bodyTextColor);
   }

   /**
    * Chooses colorNormal from the swatch body-text colour, or from the toolbar theme's base colour
    * when bodyTextColor is -1. colorActive is the theme accent, based on colorNormal. If the theme
    * attribute resolves to 0 and no swatch colour is given, colorNormal keeps its previous value
    * and colorActive equals it.
    */
   private void applyToolbarColors(int bodyTextColor) {
      if (bodyTextColor == -1) {
         int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
         if (resId != 0) {
            bodyTextColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeStyle(this, resId));
            colorNormal = bodyTextColor;
         }
      }
      else {
         colorNormal = bodyTextColor;
      }
      colorActive = colorNormal;

      int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (resId != 0) {
         colorActive = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), colorNormal);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(colorNormal);

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(colorNormal);

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(colorNormal);
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Option Menu                                                          */
   /*                                                                        */
   /**************************************************************************/

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is enabled the Share item is always shown in the toolbar with the share icon;
      // otherwise it is removed from the inflated menu.
      if (shareActionEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Refresh is kept only for expandable playlists. A spinner requested before the menu existed
      // starts now that refreshItem is known, and without Refresh the field is nulled so the
      // spinner methods do nothing.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshSpinner();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      boolean handled = false;
      // Repeat choices count as handled only when a playlist exists. Shuffle choices always call
      // setShuffleMode but leave handled false, so the base activity also receives them.
      switch (item.getItemId()) {

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.stop:
            if (audioService != null) {
               // Use the Stop action to stop the service even if it isn't playing yet.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         // Prefers the service's current title, skipping the no-track placeholder, and appends the
         // URI for URL items. Without a loaded service it formats the playlist's current item, and
         // with no text at all it falls back to the app name. Example: title T on a URL item gives
         // the listening text for T, a space, then the URI.
         case R.id.share:
            String text = "";
            if (audioService != null && audioService.isLoaded()) {
               String title = audioService.getCurrentTitle();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null) {
                  if (trackItem.isUrl()) {
                     if (text.length() > 0)
                        text += " ";
                     text += trackItem.uri;
                  }
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem trackItem = playlist.getCurrentItem();
               text = buildNowPlayingText(trackItem);
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppResources.getAppName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
            break;

         // The scroll position is saved first because the expansion result re-points the adapter,
         // and refreshPlaylistAdapter then scrolls to that saved row.
         case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            // Report to analytics
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      // Anything this switch did not mark handled, including the shuffle choices, is passed to the
      // base activity.
      if (!handled) {
         if (super.onOptionsItemSelected(item))
            return true;
         return false;
      }
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Make sure the proper options are showing in the Shuffle-mode sub-menu
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      // Each time the menu opens, the submenu entry matching the saved mode is checked, so it
      // follows changes made with the indicator buttons.
      if (shuffleModeItem != null) {
         SubMenu subMenu = shuffleModeItem.getSubMenu();
         if (subMenu != null) {
            MenuItem modeItem = null;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               modeItem = subMenu.findItem(R.id.shuffle_mode_off);
            }
            else {
               modeItem = subMenu.findItem(R.id.shuffle_mode_on);
            }
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }

      // Make sure the proper options are showing in the Repeat-mode sub-menu
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu subMenu = repeatModeItem.getSubMenu();
         if (subMenu != null) {
            MenuItem modeItem = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The Off entry is the default; any mode other than ONE_TRACK or ALL_TRACKS leaves it
            // checked.
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            modeItem = subMenu.findItem(itemId);
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * The stored preference wins. REPEAT_MODE defaults to the name of OFF and valueOf either
    * returns a constant or throws IllegalArgumentException for an unknown name, so the playlist
    * and service fallbacks are used only when getAppPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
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
    * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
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
    * Read in onCreateOptionsMenu to show or remove the Share item.
    */
   private boolean shareActionEnabled = true;


   /**************************************************************************/
   /*                                                                        */
   /*   Context Menu                                                         */
   /*                                                                        */
   /**************************************************************************/

   private boolean ringtoneMenuEnabled = true;
   /**
    * These flags gate both the menu entries added in onCreateTrackMenu and their handling in
    * onContextItemSelected.
    */
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * The menu group id encodes the action and the item id carries the row position, which
    * onContextItemSelected decodes. Group 6 (track info) is added only for a non-null item and
    * group 1 (ringtone) only on devices with telephony; 2, 3 and 4 are notification, alarm and
    * share. An invalid position adds nothing.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
    * tablet, counts as no phone.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Dispatches on the group id set when the menu was built, with the item id as the track index.
    * Groups 1 to 3 go through the settings-write check before the storage-permission step. Every
    * group handled here returns true even when a needed playlist or service was missing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem audioItem = null;
      int itemId = item.getItemId();
      // An item id of -1 is never dispatched and goes straight to the base handler.
      if (itemId != -1) {
         switch (item.getGroupId()) {
            case 1:
               if (ringtoneMenuEnabled) {
                  // From Android M on, changing system sounds needs the separate WRITE_SETTINGS
                  // grant, which the user gives on a settings screen rather than in a runtime
                  // dialog.
                  if (canWriteSettings())
                     setRingtoneWithPermission(1, itemId);
                  else
                     requestWriteSettingsPermission(1, itemId);
               }
               return true;
            case 2:
               if (notificationMenuEnabled) {
                  if (canWriteSettings())
                     setRingtoneWithPermission(2, itemId);
                  else
                     requestWriteSettingsPermission(2, itemId);
               }
               return true;
            case 3:
               if (alarmMenuEnabled) {
                  if (canWriteSettings())
                     setRingtoneWithPermission(3, itemId);
                  else
                     requestWriteSettingsPermission(3, itemId);
               }
               return true;
            // The share text is built from the chosen row rather than from whatever is playing.
            case 4:
               if (shareMenuEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     audioItem = playlist.getItem(itemId);
                     if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppResources.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               return true;
            // The row becomes pendingItem and the progress dialog (id 3) opens; onPrepareDialog
            // starts the fetch, and showTrackInfo later replaces the progress dialog with the info
            // dialog (id 2).
            case 6:
               // Show the track info; the info is fetched in onPrepareDialog.
               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     audioItem.source.isLive();
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               return true;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
               playTrack(itemId);

               // Report to analytics
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            case 18:
               // Reset the track's saved progress.
               if (audioService != null && playlist != null) {
                  boolean progressReset = false;
                  // If the row is the service's current track in this playlist, the service is
                  // also rewound to 0; otherwise only the cache's stored progress for the row key
                  // is zeroed, which needs the cache service. The list is redrawn only when one of
                  // these happened.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false); // Activity must manually start playback
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemKey(itemId), 0);
                     }
                     progressReset = true;
                  } else if (cacheService != null) {
                     cacheService.updateProgress(playlist.getItemKey(itemId), 0);
                     progressReset = true;
                  }
                  if (progressReset) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               return true;
            // Pauses only when the row is the current track of this screen's playlist inside the
            // service; other rows do nothing.
            case 16:
               if (audioService != null && playlist != null) {
                  boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                  if (match) {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false); // Activity must manually start playback
                     Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(audioServiceIntent);
                  }
               }
               return true;
            // Same check as the pause group, but the service gets the stop action.
            case 17:
               if (audioService != null && playlist != null) {
                  boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                  if (match) {
                     audioService.startIndex = 0;
                     audioService.setPlayOnLoad(false); // Activity must manually start playback
                     Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(audioServiceIntent);
                  }
               }
               return true;
            // Downloads the row and plays it afterwards. A PLAY PendingIntent carrying the track
            // index, playlist id, manager prefix, title and a nested LOAD PendingIntent goes to
            // the cache service, directly or inside a DOWNLOAD intent with AUTOPLAY true. Live or
            // unplayable items are skipped.
            case 11:
               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so later
                        // downloads do not overwrite the intent of an earlier one.
                        int notificationIntentRequestCode = RequestCodes.next();

                        // Play after download.
                        String title = audioItem.title;

                        // The PLAY intent carries the playlist's identity and a PendingIntent for
                        // loading the saved playlist file, so the service gets what it needs to
                        // rebuild this playlist from the intent alone.
                        Intent playIntent = new Intent("com.ralreria.Cita.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                           playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_MANAGER_PREFIX", Audio361871_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                           playIntent.putExtra("com.ralreria.Cita.extra.TITLE", title);

                        Intent loadIntent = Audio361871_PlaylistManager.createLoadIntent(this, "Audio361871_playlist.json");
                        playIntent.putExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // With flags 0, a PendingIntent that matches an existing one is returned
                        // unchanged, so the distinct request code is what keeps each download's
                        // play intent separate.
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationIntentRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                           // The bound cache service is used directly when present; otherwise the
                           // same request is sent to AudioCacheService as an intent.
                           if (cacheService != null) {
                              cacheService.download(audioItem.uri, false, true, pendingIntent);
                           } else {
                              // Construct the intent for the service
                              Intent cacheIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              cacheIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                              cacheIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", true);
                              cacheIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY_INTENT", pendingIntent);
                              startService(cacheIntent);
                           }
                           // Report to analytics
                           getEventName();
                           getActivityTitleForAnalytics();
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               return true;
            // Queues the download with no autoplay, using the same live and playable filter as the
            // download-and-play group.
            case 12:
               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     if (audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                           cacheService.enqueueDownload(audioItem.uri);
                        } else {
                           // Construct the intent for the service
                           Intent cacheIntent = new Intent("com.ralreria.Cita.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.ralreria.Cita.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
               if (playlist != null && cacheService != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               return true;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
               if (playlist != null) {
                  audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteFromCache(audioItem.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.ralreria.Cita.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ralreria.Cita.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               return true;
            default:
               return super.onContextItemSelected(item);
         }
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Before Android M there is no separate settings-write grant, so the answer is true.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * Yes and No share one listener, which tells them apart by the which argument; back or an
    * outside touch reaches cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Stores the sound type and track, then offers to open the system settings-write screen for
    * this package. The answer comes back to onActivityResult with request code 50, which continues
    * with the stored pair; No or a cancel clears it.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralreria.Cita"));
                        startActivityForResult(intent, 50);  // handled in onActivityResult()
                        // Returns without clearing the stored pair, because onActivityResult still
                        // needs it.
                        return;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }

      );
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The grant is checked again with canWriteSettings; resultCode is not consulted.
      if (requestCode == 50) { // permission request for WRITE_SETTINGS
            if (canWriteSettings()) {
               // Once granted, the stored sound type and track move on to the storage-permission
               // step.
               if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                  setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else {
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   // Called with the result of the WRITE_EXTERNAL_STORAGE permission request.
   @Override
   public void onRequestPermissionsResult(
         int requestCode, String permissions[], int[] grantResults) {
      // Request codes 1 to 3 become the ringtone, notification and alarm types.
      switch (requestCode) {
         // A request interrupted before the user answers can return an empty grantResults, so the
         // length is checked before the first entry is read; a denial or empty result sets
         // nothing.
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The stored pair is cleared for every request code, including codes passed to the base
      // activity.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Final permission step. With WRITE_EXTERNAL_STORAGE already granted it sets the sound at once;
    * otherwise it requests that permission, first showing an explanation when the system asks for
    * one, and onRequestPermissionsResult finishes the work with the stored track.
    */
   private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
      permissionRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
         // The system asks for an explanation after the user has refused once without choosing not
         // to be asked again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Show an explanation before requesting the permission again.
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // The stored code equals requestCode here, so the permission result
                              // maps back to the same sound type.
                              ActivityCompat.requestPermissions(Audio361871.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                              return;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              permissionRequestCode = -1;
                              pendingTrackIndex = -1;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }

            );
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Permission granted previously, so set the sound now.
         switch (requestCode) {
            // Same mapping as onRequestPermissionsResult.
            case 1:
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         // The pair is cleared only on this immediate path; on the request paths,
         // onRequestPermissionsResult or the dialog listeners clear it.
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * The ringtoneType parameter is a RingtoneManager type: ringtone, notification or alarm.
    */
   private void setRingtone(int position, int ringtoneType) {
      // External storage must be mounted; otherwise a toast names the sound type that could not be
      // set.
      if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
               // A live stream cannot become a sound. A device without telephony can still receive
               // notification and alarm sounds, but not a ringtone.
               if (audioItem.source.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  // The item, the playlist's asset folder and the RingtoneManager type go to
                  // SetRingtoneService, which does the work off this screen.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.ralreria.Cita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.ralreria.Cita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the ringtone, notification and alarm types are valid; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId = 0;
      switch (ringtoneType) {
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


   /**************************************************************************/
   /*                                                                        */
   /*   Views                                                                */
   /*                                                                        */
   /**************************************************************************/

   private void setCurrentTime(final String time) {
      // These setters look the view up on first use and cache it; if the view is missing the call
      // does nothing.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTime(final String time) {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   private void setTrackTitle(final String title) {
      // statusText is updated even when the view is missing, so onSaveInstanceState keeps the
      // latest title.
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Controller                                                           */
   /*                                                                        */
   /**************************************************************************/

   private void updatePlayPauseButtons(final boolean showPause) {
      // The Pause button only shows while our playlist is the one being played.
      final boolean isShowingPause = showPause && isCurrentPlaylistPlaying();
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         // Exactly one of Play and Pause is left visible.
         if (isShowingPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         if (isShowingPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private boolean isCurrentPlaylistPlaying() {
      // True whenever the service holds this screen's playlist, whether or not audio is playing.
      // The playback receiver, the seek bar and the prev and next buttons use it to decide whether
      // service state concerns this screen.
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * With shuffle on, the icon gets colorNormal and keeps its current drawable. Sequential or any
    * other mode reloads the shuffle drawable and tints it colorActive.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (shuffleMode) {
            case SHUFFLE:
               button.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Off shows the repeat icon in colorActive, all-tracks shows the same icon in colorNormal, and
    * one-track switches to the repeat-one icon in colorNormal.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         switch (repeatMode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
    * turning shuffle on. The service's list is not shuffled again when isSameAs reports it matches
    * ours. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads first.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * The service receives the mode through its setter, while this screen's playlist field is set
    * directly; REPEAT_MODE keeps the choice across restarts.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Empty or null messages show nothing; otherwise the shared toast's text is replaced and it is
    * shown again.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Dialogs                                                              */
   /*                                                                        */
   /**************************************************************************/

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs: id 2 is the track-info dialog built around trackInfoView, and id 3 is the
      // indeterminate progress shown while details are fetched. onPrepareDialog fills both each
      // time they are shown.
      switch (id) {
         case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         case 3: // getting track info
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the running fetch and uses removeDialog to drop the cached dialog
            // instance; with no task running the cancel changes nothing here.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2: // track info
            // Each optional field shows its heading, divider and text only when non-empty; null or
            // empty fields are set GONE, so no blank headings remain. The title always shows, with
            // a placeholder when it is empty.
            if (showingTrackInfo && trackInfoView != null) {
               boolean shown = false;
               View v;
               TextView tv;

               tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null)
                  tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

               v = trackInfoView.findViewById(R.id.artist_heading);
               shown = trackInfoArtist != null && trackInfoArtist.length() > 0;
               if (shown) {
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = trackInfoView.findViewById(R.id.artist_line);
                  if (v != null) v.setVisibility(View.VISIBLE);
                  // v and tv point to the same view, so v is non-null whenever tv is.
                  v = tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     v.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (v != null) v.setVisibility(View.GONE);
                  v = trackInfoView.findViewById(R.id.artist_line);
                  if (v != null) v.setVisibility(View.GONE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (tv != null) {
                     v.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.album_heading);
               shown = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
               if (shown) {
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = trackInfoView.findViewById(R.id.album_line);
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     v.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (v != null) v.setVisibility(View.GONE);
                  v = trackInfoView.findViewById(R.id.album_line);
                  if (v != null) v.setVisibility(View.GONE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (tv != null) {
                     v.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.year_heading);
               shown = trackInfoYear != null && trackInfoYear.length() > 0;
               if (shown) {
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = trackInfoView.findViewById(R.id.year_line);
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     v.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (v != null) v.setVisibility(View.GONE);
                  v = trackInfoView.findViewById(R.id.year_line);
                  if (v != null) v.setVisibility(View.GONE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (tv != null) {
                     v.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.shoutcast_heading);
               shown = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
               if (shown) {
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = trackInfoView.findViewById(R.id.shoutcast_line);
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     v.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (v != null) v.setVisibility(View.GONE);
                  v = trackInfoView.findViewById(R.id.shoutcast_line);
                  if (v != null) v.setVisibility(View.GONE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (tv != null) {
                     v.setVisibility(View.GONE);
                  }
               }

               v = trackInfoView.findViewById(R.id.description_heading);
               shown = trackInfoDescription != null && trackInfoDescription.length() > 0;
               if (shown) {
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = trackInfoView.findViewById(R.id.description_line);
                  if (v != null) v.setVisibility(View.VISIBLE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     v.setVisibility(View.VISIBLE);

                     // The scroll is posted so it runs after the dialog has laid out its content;
                     // the restored trackInfoScrollY then lands on the text that was in view
                     // before recreation.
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
               } else {
                  if (v != null) v.setVisibility(View.GONE);
                  v = trackInfoView.findViewById(R.id.description_line);
                  if (v != null) v.setVisibility(View.GONE);
                  v = tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (tv != null) {
                     v.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3: // getting track info
            // Chooses a fetcher by source. Live streams use MetadataFetchTask unless their URI
            // equals lastBadHtml, asset items use AssetInfoTask on a descriptor opened from the
            // playlist folder, and all other items use CacheFetchTask. Each task is stored in
            // pendingTask so a cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.source.isLive()) {
                  if (isNewTrackInfo(item.uri)) {
                     pendingItem = item;
                     MetadataFetchTask.LoadCallback metadataListener = new RingtoneTrackListener(this, item);
                     MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                     pendingTask = metadataTask;
                     metadataTask.execute(new String[]{item.uri});
                  }
                  else {
                     // No fetch: the dialog shows the item's own title and description with the
                     // empty LoadResult.
                     showTrackInfo(item, LoadResult.none());
                  }
               } else {
                  pendingItem = item;
                  InfoCallback tagListener = new RingtoneTrackInfoCallback(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                     pendingTask = assetTask;
                     try {
                        String audioFile = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder))
                           audioFile = folder + "/" + audioFile;
                        AssetFileDescriptor afd = getAssets().openFd(audioFile);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                     }
                     catch (IOException ex) {
                        // On a missing asset the pending state is cleared and
                        // RingtoneTrackRefreshTask is posted to the handler, so it runs after
                        // onPrepareDialog returns.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new RingtoneTrackRefreshTask(this, item));
                        }
                     }
                  }
                  else {
                     CacheFetchTask cacheFetchTask = new CacheFetchTask(tagListener);
                     pendingTask = cacheFetchTask;
                     cacheFetchTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // With no pending item there is nothing to fetch, so the progress dialog is removed
               // on the next loop and an error toast is shown.
               if (handler != null) {
                  handler.post(new RingtoneTrackErrorTask(this));
               }
            }
            break;
      }
   }

   /**
    * Clears the pending fetch at once, then on the next loop replaces the progress dialog with the
    * info dialog. Posting keeps that dialog switch out of onPrepareDialog, which calls this method
    * directly for a live stream whose URI matches lastBadHtml.
    */
   private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // removeDialog discards the progress dialog, so the next fetch builds a new one.
               removeDialog(3);
               setTrackInfo(item, loadResult);
               // New details always start scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewTrackInfo(item.uri);
            }
         });
      }
   }

   private void setTrackInfo(AudioItem item, LoadResult loadResult) {
      // Comparing with LoadResult.none() by reference treats that shared empty value as "no
      // data".
      if (loadResult != null && loadResult != LoadResult.none()) {
         String lineSeparator = System.getProperty("line.separator");
         // With a description, the title is the item title, a blank line, then the description; on
         // a platform whose separator is "\n", "Show" and "Talk" give "Show\n\nTalk".
         trackInfoTitle = loadResult.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + loadResult.getDescription() : item.title;
         // Stream status: online or offline, current and unique listeners, peak, maximum and
         // bitrate, one per line.
         trackInfoShoutcast
               = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
               + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator
               + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator
               + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator
               + getString(R.string.metadata_bitrate, loadResult.bitrate)
         ;
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always reset to empty, so onPrepareDialog hides those rows; the
      // description always comes from the playlist item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Static entry point for fetch callbacks; it shows the result for the item on the given
    * activity.
    */
   static void handleTrackData(Audio361871 audio, AudioItem item, LoadResult result) {
      audio.showTrackInfo(item, result);
   }

   /**
    * Drops the pending fetch without dismissing the progress dialog.
    */
   static void stopTrackInfoLoading(Audio361871 audio) {
      audio.pendingTask = null;
      audio.pendingItem = null;
   }

   static void updateTrackInfoViews(Audio361871 audio) {
      audio.trackInfoScrollY = 0;
   }

   /**
    * A dialog kept from an earlier track starts again at its top.
    */
   static void prepareTrackInfoDialog(Audio361871 audio) {
      if (audio.trackInfoView != null) {
         audio.trackInfoView.scrollTo(0, 0);
      }
   }

   /**
    * False for null and for the URI held in lastBadHtml; any other URI counts as new and is
    * fetched.
    */
   private boolean isNewTrackInfo(String url) {
      return url != null && !url.equals(lastBadHtml);
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Audio Service                                                        */
   /*                                                                        */
   /**************************************************************************/

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored entirely unless the service holds this screen's playlist, so the
         // controls never mirror another screen's playback.
         if (!isCurrentPlaylistPlaying()) {
            return;
         }
         else if ("com.ralreria.Cita.broadcast.STATE_CHANGED".equals(action)) {
            String stateValue = intent.getStringExtra("com.ralreria.Cita.extra.STATE");
            intent.getIntExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
            switch (state) {
               case Stopped:
                  // Stopped sets the progress to 0:00, shows Play, ends the blinking with the time
                  // left visible, and blanks the title unless it already shows the no-track text.
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  if (statusText != null)
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  break;
               // Preparing shows the new title and the Pause button before audio starts, and
               // zeroes the progress.
               case Preparing:
                  if (audioService != null) {
                     String trackTitle = audioService.getCurrentTitle();
                     setTrackTitle(trackTitle);
                  }

                  updatePlayPauseButtons(true);
                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  break;
               // Playing re-reads duration and position through updateSeekBar, which also starts
               // the once-a-second updater.
               case Playing:
                  updateSeekBar();

                  updatePlayPauseButtons(true);
                  if (progressBlinker != null) {
                     if (currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }

                  break;
               // Paused shows Play and makes the elapsed time blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (progressBlinker != null) {
                     progressBlinker.start();
                  }
                  break;
            }
            // Every state change redraws the rows, so any row display that depends on playback
            // state is refreshed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.ralreria.Cita.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.ralreria.Cita.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.ralreria.Cita.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no-track string. A non-empty text that arrives while the
            // service is stopped blanks the title instead, unless the title already shows the
            // no-track string.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null) {
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.ralreria.Cita.broadcast.ERROR".equals(action)) {
            // A null message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.ralreria.Cita.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Re-fetches the seek bar. With a service holding this playlist it enables the bar, fills
    * duration, position and total time once loaded, and installs a listener that seeks on user
    * drags. Otherwise the bar is disabled.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.isLoaded()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) { // we haven't set it yet
                  setTrackTitle(audioService.getCurrentTitle());
               }

               String timeText;
               int position = audioService.getPosition();
               // A value of -1 means not known yet and shows "0:00"; the duration check below
               // follows the same rule.
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTime(timeText);

               position = audioService.getDuration();
               if (position != -1) {
                  timeText = TimeFormatter.format(position);
               }
               else {
                  timeText = "0:00";
               }
               setTotalTime(timeText);

               // The first progress update comes one second later, and progressUpdater keeps
               // rescheduling itself while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) { // ignore our own setProgress calls
                     if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // audioService cannot be null here, because this branch required it.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Marks the index current, hands the whole playlist to the service and asks it to play that
    * index. If the adapter or service is missing, or the adapter returns no item for the index,
    * only the current index changes.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setPlayOnLoad(false); // Activity must manually start playback
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Reset so the title gets initialized again by updateSeekBar
         trackTitleView = null;
         // If not bound yet, the play intent itself is used to bind, and onServiceConnected then
         // refreshes the seek bar; otherwise the refresh happens now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play always hands this screen's playlist and its current index to the service,
         // replacing whatever playlist the service held.
         if (id == R.id.play) {
            if (audioService != null) {
               // Set the playlist and stream
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.ralreria.Cita.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
               startService(intent);

               // Report to analytics
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               // Use the Stop action to stop the service even if it isn't playing yet.
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // they only move this playlist's current index and redraw the rows, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
         else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // The repeat button cycles Off → one track → all tracks → Off, with a toast for each
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Save the playlist if it is expandable and is not being saved or expanded right now.
      if (playlistExpandable && !Audio361871_PlaylistManager.isSavingOrExpanding(this)) {
         // An expandable playlist is saved unless the manager is already saving or expanding it.
         savePlaylist();
      }

      // A cancelled task stops looping at the next item through isCancelled, and AsyncTask then
      // calls onCancelled instead of onPostExecute, so no redraw follows.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // bindService registers the connection as soon as it is called, so a bind that was only
      // requested must also be unbound here.
      if(serviceBound || bindRequested) {
         unbindService(playbackConnection);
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

      // Views are forgotten so they are looked up again on the next start.
      trackTitleView = null;
      seekBar = null;

      stopRefreshSpinner();
   }

   @Override
   protected void onDestroy() {
      // Cancels any running track-info fetch with interruption and drops the pending item and the
      // service reference.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist with the given age limit; the
    * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, in which case the receiver
    * expands instead.
    */
   private void loadPlaylist(long maximumAgeMilliseconds) {
      Intent intent = new Intent("com.ralreria.Cita.Audio361871.PlaylistManager.action.LOAD", null, this, Audio361871_PlaylistManager.class);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361871_playlist.json");
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
      startService(intent);
   }

   /**
    * Gives the manager a playlist built without resources but carrying key, id and modes, through
    * setCurrentPlaylist, plus the resource array ids to expand from. SAVE_AFTER_EXPANDING asks it
    * to write the result to the same JSON file. The spinner runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.ralreria.Cita.Audio361871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361871_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.playlistKey = "Audio361871/playlist_828772_633959_361871";
      builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.playlistId = getClass().getName();
      Audio361871_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361871_track_files);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361871_track_titles);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361871_track_descriptions);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361871_track_types);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361871_playlist.json");
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshSpinner();
   }

   /**
    * With the Refresh item present, its action view becomes the progress layout; otherwise
    * progressWhenReady holds the request until onCreateOptionsMenu.
    */
   private void startRefreshSpinner() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true;
      }
   }

   /**
    * Setting the action view to null brings back the plain Refresh icon, and the deferred request
    * is dropped.
    */
   private void stopRefreshSpinner() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      progressWhenReady = false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Playlist Adapter                                                     */
   /*                                                                        */
   /**************************************************************************/

   @Override
   public void onTrackClicked(int position) {
      // Negative positions are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      // Report to analytics
      getEventName();
      getActivityTitleForAnalytics();
   }


   /**************************************************************************/
   /*                                                                        */
   /*   BroadcastReceivers                                                   */
   /*                                                                        */
   /**************************************************************************/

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

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist playlist = null;
            // Decided before the field is replaced: the service is updated only if it has no
            // playlist or holds the one this screen was showing, so another screen's playback is
            // left alone.
            boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio361871.this.playlist));
            // The saved modes override whatever modes the loaded playlist carries.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            playlist = Audio361871_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio361871.this.playlist = playlist;
               Audio361871.this.playlist.repeatMode = repeatMode;
               Audio361871.this.playlist.shuffleMode = shuffleMode;
               // syncPlaylistWithService carries the service's current track over to the new
               // instance before the adapter shows it.
               syncPlaylistWithService(Audio361871.this.playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded result is saved again straight away.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(Audio361871.this.playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();

               // A paused service gets the blinking time, as in onServiceConnected.
               if (audioService != null && isCurrentPlaylistPlaying()) {
                  AudioService.PlaybackState pbState = audioService.getPlaybackState();
                  if (pbState == AudioService.PlaybackState.Paused) {
                     if (progressBlinker != null) {
                        progressBlinker.start();
                     }
                  }
               }
            }

         }
         else if ("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding from the resource arrays.
            expandPlaylist();
         }
         else if ("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, except that it does not save (the expansion request already
            // asked the manager to save) and does not refresh the seek bar; the spinner stops even
            // when no playlist came back.
            Playlist playlist = null;
            boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio361871.this.playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            playlist = Audio361871_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio361871.this.playlist = playlist;
               Audio361871.this.playlist.repeatMode = repeatMode;
               Audio361871.this.playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(Audio361871.this.playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (updateService) {
                  audioService.setPlaylist(Audio361871.this.playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshSpinner();
         }
         else if ("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.ralreria.Cita.Audio361871.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error changes the UI, by stopping the spinner; save and load
            // errors are ignored. valueOf throws for an unknown status name.
            String value = intent.getStringExtra("com.ralreria.Cita.PlaylistManager.extra.STATUS");
            if (value != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(value);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Hands the new playlist to the service, keeping the service's current track selected.
   private void syncPlaylistWithService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validateState();
            // When the service's playlist does not match the field, it must still be the same
            // logical playlist as the new one, or the method returns without touching the service.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Finds the service's current track in the new list. The service's own index is
               // kept if its item matches the service's current item; otherwise the new list is
               // searched by item, then by URI. Example: the service plays X at index 4 and the
               // new list holds X at index 2, so the index becomes 2.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index of -1 or out of range leaves the new playlist's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied so savePlaylistPosition records what the service is
            // doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         // Reached unless the early return fired, including when the service has no playlist at
         // all.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Track Cache Management                                               */
   /*                                                                        */
   /**************************************************************************/

   private boolean cacheBound = false;
   /**
    * Set only by cacheConnection; most cache actions fall back to intents for AudioCacheService
    * while it is null.
    */
   private AudioCacheService cacheService;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * False without the cache service or for a null or empty name; otherwise checks whether the
    * file exists at the path the service gives for it.
    */
   private boolean cachedFileExists(String filename) {
      return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
   }

   /**
    * Background pass that brings each playlist item's cache record in line with the files and
    * playback. Flagged items lose the flag when caching is off or the file is gone. DOWNLOADED
    * items get the flag or drop to NONE. Queued items are enqueued again, and playing or streaming
    * items that are no longer current become STOPPED. It returns whether any record changed.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
      /**
       * Must be set before execute, because doInBackground dereferences it immediately.
       */
      Audio361871 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean itemChanged = false;
         if (playlist != null && activity.cacheService != null) {
            boolean streamCachingEnabled = CachePreferences.isCacheEnabled();
            boolean audioQueueEnabled = CachePreferences.isDownloadEnabled();
            if (activity.audioService != null) {
               boolean currentTrackPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist holds the service, items are compared with
               // AudioItem.empty(), so no row is treated as current.
               AudioItem currentAudioItem = currentTrackPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean sameAsCurrentItem = item.matches(currentAudioItem);
                     // Items with no cache record are skipped by this block but can still receive
                     // a state below if they are the current item.
                     if (activity.cacheService.containsItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.pinned) {
                           if (!(streamCachingEnabled && activity.cachedFileExists(cacheItem.filename))) {
                              activity.cacheService.setItemFlag(url, false);
                              itemChanged = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (streamCachingEnabled && activity.cachedFileExists(cacheItem.filename)) {
                              activity.cacheService.setItemFlag(url, true);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           itemChanged = true;
                        }

                        // Download the track if the queue is enabled.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items are enqueued again when the download queue is enabled; live
                        // or unplayable items are skipped.
                        if (audioQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isPlayable() && !item.source.isLive()) {
                              activity.cacheService.enqueueDownload(item.uri);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentTrackPlaying || !sameAsCurrentItem)) {
                           // The item is no longer the one being played.
                           activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                           itemChanged = true;
                        }
                     }

                     // The current item's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused.
                     if (currentTrackPlaying && sameAsCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                           }
                           itemChanged = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                           itemChanged = true;
                        }
                     }
                  }
               }
            } else {
               // re-flag downloaded tracks, but don't attempt to download.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.cacheService.containsItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.pinned) {
                           if (streamCachingEnabled && activity.cachedFileExists(cacheItem.filename)) {
                              // continue skips setting itemChanged for records that need no
                              // change.
                              continue;
                           }
                           activity.cacheService.setItemFlag(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (streamCachingEnabled && activity.cachedFileExists(cacheItem.filename)) {
                              activity.cacheService.setItemFlag(url, true);
                           } else {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                        }
                        itemChanged = true;
                     }
                  }
               }
            }
         }
         return itemChanged;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean hasChanged = (Boolean)result;
         // The list is redrawn only when some record changed and the RecyclerView still exists.
         if (!isCancelled() && hasChanged && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Yields "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Formats "title (artist, album, year)" with only the parts that are present, appends the URI
    * for URL items, and uses the bare URI when there is no title; the result is wrapped in the
    * listening_to string. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)";
    * with no artist, album or year the parentheses are left out.
    */
   private String buildNowPlayingText(AudioItem item) {
      String itemText = "";
      if (item != null) {
         String itemTitle = item.title;
         if (itemTitle != null && itemTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               itemTitle += " (";
               if (hasArtist) {
                  itemTitle += artist;
                  if (hasAlbum)
                     itemTitle += ", " + album;
                  if (hasYear)
                     itemTitle += ", " + year;
               }
               else if (hasAlbum) {
                  itemTitle += album;
                  if (hasYear)
                     itemTitle += ", " + year;
               }
               else if (hasYear) {
                  itemTitle += year;
               }
               itemTitle += ")";
            }
            if (item.isUrl()) {
               // itemTitle is non-empty in this branch, so a space always separates it from the
               // URI.
               itemText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
            }
            else {
               itemText = itemTitle;
            }
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               itemText = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, itemText);
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Playlist                                                             */
   /*                                                                        */
   /**************************************************************************/

   private void refreshPlaylistAdapter() {
      // Creates the adapter on first use with this activity as its listeners, or re-points the
      // existing one; it then scrolls to the row saved by savePlaylistPosition and settles any
      // pending auto-play request.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361871));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Scroll to the position that was recorded in our private preferences
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Row 0 is used when nothing was saved.
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      // Start any pending auto-play request.
      if (playlist != null && audioService != null) {
         // An intent-requested track plays only while the service is preparing, or is paused on a
         // different playlist. In every case the request is dropped afterwards, along with
         // autoPlayPending.
         if (autoPlayTrack >= 0) {
            boolean playlistMatchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatchesServicePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayPending) {
               return;
            }
            boolean playlistMatchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatchesServicePlaylist)) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }


   /**************************************************************************/
   /*                                                                        */
   /*   Preferences                                                          */
   /*                                                                        */
   /**************************************************************************/

   private SharedPreferences getAppPrefs() {
      // Preferences shared by name and holding REPEAT_MODE and PLAYLIST_MODE; this is a different
      // file from getPreferences, which holds the list position.
      return getSharedPreferences("com.ralreria.Cita.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Records the first fully visible row (0 when no row is fully visible), plus the playlist's
    * playback state and current index, in the activity's private preferences.
    */
   private void savePlaylistPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);
               if (playlist != null) {
                  // playbackState must be non-null here, or name() throws.
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   private void savePlaylist() {
      // Save the current in-memory playlist into storage.
      Intent intent = new Intent("com.ralreria.Cita.Audio361871.PlaylistManager.action.SAVE", null, this, Audio361871_PlaylistManager.class);
      intent.putExtra("com.ralreria.Cita.PlaylistManager.extra.FILENAME", "Audio361871_playlist.json");
      // The playlist reaches the manager through setCurrentPlaylist rather than as an intent
      // extra; only the file name goes in the intent.
      Audio361871_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
}
