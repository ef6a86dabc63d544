package com.ralreria.Cita;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. (Skeleton for the build; playback comes with its own issue.)
 */
public class AudioService extends Service {

   public enum PlaybackState { Preparing, Playing, Paused, Stopped }

   int startIndex;
   private Playlist playlist;

   static void onPlaylistLoaded(Playlist playlist) {
   }

   static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }

   Playlist getPlaylist() {
      return playlist;
   }

   void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   void setPlayOnLoad(boolean playOnLoad) {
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
      return Playlist.ShuffleMode.SEQUENTIAL;
   }

   Playlist.RepeatMode getRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   void setRepeatMode(Playlist.RepeatMode repeatMode) {
   }

   AudioItem getCurrentItem() {
      return null;
   }

   String getCurrentTitle() {
      return "";
   }

   PlaybackState getPlaybackState() {
      return PlaybackState.Stopped;
   }

   boolean isPreparing() {
      return false;
   }

   boolean isPaused() {
      return false;
   }

   boolean isPlaying() {
      return false;
   }

   boolean isStreaming() {
      return false;
   }

   boolean isLoaded() {
      return false;
   }

   int getDuration() {
      return -1;
   }

   int getPosition() {
      return -1;
   }

   void seekTo(int millis) {
   }
}
