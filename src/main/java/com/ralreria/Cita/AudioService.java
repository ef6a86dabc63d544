package com.ralreria.Cita;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist through MediaPlayer. The screens bind it (START) and start it with
 * PLAY, PAUSE, STOP, PREV and NEXT; it tells them what it does through local broadcasts, and
 * shows the track it plays in a notification that reopens the screen the playlist came from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   /**
    * The running service, for the playlist managers' calls.
    */
   private static volatile AudioService runningService;

   /**
    * The track PLAY starts from when it names none, and the one played when the playlist that
    * play-on-load waits for is loaded.
    */
   int startIndex;
   private Playlist playlist;
   private boolean playOnLoad;
   private String loadPlaylistId;
   private PendingIntent loadIntent;
   private MediaPlayer player;
   private AudioItem currentItem;
   private PlaybackState state = PlaybackState.Stopped;
   private int playerType;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private LocalBroadcastManager broadcastManager;

   /**
    * A playlist manager loaded a playlist; a play waiting for it starts now.
    */
   static void onPlaylistLoaded(final Playlist ready) {
      final AudioService service = runningService;
      if (service != null) {
         // The managers call from their worker thread; the player lives on the main thread.
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               if (service.playOnLoad && (ready != null) &&
                       (service.loadPlaylistId != null) && service.loadPlaylistId.equals(ready.id)) {
                  service.playOnLoad = false;
                  service.setPlaylist(ready);
                  service.play(service.startIndex);
               }
            }
         });
      }
   }

   /**
    * A playlist manager expanded a playlist; a play waiting for it starts now, in the expanded one.
    */
   static void onPlaylistExpanded(Playlist playlist) {
      onPlaylistLoaded(playlist);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      runningService = this;
      broadcastManager = LocalBroadcastManager.getInstance(this);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_service",
                 getString(R.string.audio_service_notification_channel),
                 NotificationManager.IMPORTANCE_LOW);
         ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      }
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      if (runningService == this) {
         runningService = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = (intent != null ? intent.getAction() : null);
      if (getPlayAction().equals(action)) {
         playerType = intent.getIntExtra("com.ralreria.Cita.extra.PLAYER_TYPE", 0);
         int index = intent.getIntExtra("com.ralreria.Cita.extra.TRACK_INDEX", -1);
         String playlistId = intent.getStringExtra("com.ralreria.Cita.extra.PLAYLIST_ID");
         PendingIntent load = intent.getParcelableExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT");
         if ((playlistId != null) && (load != null) &&
                 ((playlist == null) || !playlistId.equals(playlist.id))) {
            // A play from outside the screen, e.g. after a download, for a playlist this service
            // does not hold: its manager loads it, then onPlaylistLoaded plays the track.
            startIndex = index;
            playOnLoad = true;
            loadPlaylistId = playlistId;
            loadIntent = load;
            sendLoadIntent();
         } else {
            play(index);
         }
      } else if (getPauseAction().equals(action)) {
         if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
         }
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getPrevAction().equals(action)) {
         if (playlist != null) {
            playlist.previous();
            load(playlist.getCurrentIndex());
         }
      } else if (getNextAction().equals(action)) {
         if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            load(playlist.getCurrentIndex());
         }
      }
      return START_NOT_STICKY;
   }

   private void sendLoadIntent() {
      try {
         loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
         e.printStackTrace();
      }
   }

   /**
    * Plays a track of the playlist (-1: its current track, else startIndex); the track that is
    * loaded already goes on, or resumes when paused.
    */
   private void play(int index) {
      if (playlist == null) {
         return;
      }
      if (index == -1) {
         index = (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex);
      }
      if ((state != PlaybackState.Stopped) && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
         playlist.setCurrentIndex(index);
         if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
         }
         return;
      }
      load(index);
   }

   /**
    * Opens a track from its start: an asset from the app's assets, anything else from its URL.
    */
   private void load(int index) {
      AudioItem item = playlist.getItem(index);
      if (item == null) {
         return;
      }
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = item;
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try {
         if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    ((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               player.setDataSource(afd);
            } else {
               player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            afd.close();
         } else {
            player.setDataSource(item.uri);
         }
      } catch (IOException e) {
         fail();
         return;
      }
      broadcastManager.sendBroadcast(broadcast("com.ralreria.Cita.broadcast.TRACK_CHANGED"));
      setState(PlaybackState.Preparing);
      broadcastManager.sendBroadcast(broadcast("com.ralreria.Cita.broadcast.NOW_PLAYING_TEXT_CHANGED")
              .putExtra("com.ralreria.Cita.extra.NOW_PLAYING_TEXT", getCurrentTitle()));
      player.prepareAsync();
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      mp.start();
      setState(PlaybackState.Playing);
   }

   /**
    * At a track's end the playlist picks the next one by its repeat and shuffle modes.
    */
   @Override
   public void onCompletion(MediaPlayer mp) {
      if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
         load(playlist.getCurrentIndex());
      } else {
         stop();
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      fail();
      return true;
   }

   /**
    * The track could not be played: playback stops and the screen is told why.
    */
   private void fail() {
      String title = getCurrentTitle();
      stop();
      broadcastManager.sendBroadcast(broadcast("com.ralreria.Cita.broadcast.ERROR")
              .putExtra("com.ralreria.Cita.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
   }

   private void stop() {
      releasePlayer();
      currentItem = null;
      setState(PlaybackState.Stopped);
      stopSelf();
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private Intent broadcast(String action) {
      return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
   }

   private void setState(PlaybackState newState) {
      state = newState;
      if (playlist != null) {
         playlist.playbackState = newState;
      }
      broadcastManager.sendBroadcast(broadcast("com.ralreria.Cita.broadcast.STATE_CHANGED")
              .putExtra("com.ralreria.Cita.extra.STATE", newState.name())
              .putExtra("com.ralreria.Cita.extra.PLAYER_TYPE", playerType));
      if (newState == PlaybackState.Stopped) {
         stopForeground(true);
      } else {
         startForeground(R.id.audio_playback_notification, buildNotification());
      }
   }

   /**
    * Shows the track; a tap reopens the screen that the playlist came from (its playlistId names
    * it), which then plays that track.
    */
   private android.app.Notification buildNotification() {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_service")
              .setSmallIcon(R.drawable.ic_play)
              .setContentTitle(getCurrentTitle())
              .setShowWhen(false);
      if ((playlist != null) && (playlist.playlistId != null)) {
         Intent screen = new Intent().setClassName(this, playlist.playlistId)
                 .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                 .putExtra("fromNotification", true);
         builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                 PendingIntent.FLAG_UPDATE_CURRENT));
      }
      return builder.build();
   }

   Playlist getPlaylist() {
      return playlist;
   }

   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   void setPlayOnLoad(boolean playOnLoad) {
      this.playOnLoad = playOnLoad;
   }

   String getPlayAction() {
      return "com.ralreria.Cita.audio.action.PLAY";
   }

   String getPauseAction() {
      return "com.ralreria.Cita.audio.action.PAUSE";
   }

   String getStopAction() {
      return "com.ralreria.Cita.audio.action.STOP";
   }

   String getPrevAction() {
      return "com.ralreria.Cita.audio.action.PREV";
   }

   String getNextAction() {
      return "com.ralreria.Cita.audio.action.NEXT";
   }

   Playlist.ShuffleMode getShuffleMode() {
      return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
   }

   Playlist.RepeatMode getRepeatMode() {
      return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
   }

   void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   AudioItem getCurrentItem() {
      return currentItem;
   }

   /**
    * The loaded track's title, or no_track.
    */
   String getCurrentTitle() {
      if ((currentItem == null) || (currentItem.title == null) || (currentItem.title.length() == 0)) {
         return getString(R.string.no_track);
      }
      return currentItem.title;
   }

   PlaybackState getPlaybackState() {
      return state;
   }

   boolean isPreparing() {
      return (state == PlaybackState.Preparing);
   }

   boolean isPaused() {
      return (state == PlaybackState.Paused);
   }

   boolean isPlaying() {
      return (state == PlaybackState.Playing);
   }

   boolean isStreaming() {
      return isLoaded() && currentItem.source.isLive();
   }

   /**
    * True once a track is prepared, playing or paused.
    */
   boolean isLoaded() {
      return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
   }

   int getDuration() {
      return (isLoaded() ? player.getDuration() : -1);
   }

   int getPosition() {
      return (isLoaded() ? player.getCurrentPosition() : -1);
   }

   void seekTo(int millis) {
      if (isLoaded()) {
         player.seekTo(millis);
         broadcastManager.sendBroadcast(broadcast("com.ralreria.Cita.broadcast.POSITION_CHANGED")
                 .putExtra("com.ralreria.Cita.extra.SEEK_POSITION", millis));
      }
   }
}
