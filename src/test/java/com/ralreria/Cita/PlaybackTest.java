/*
 * Drives the Audio361869 screen and its AudioService through the simulated runtime and checks
 * playback from every control. Before each test, the radio server is started, a fresh Host is
 * made, the service is obtained and each track is registered with the fake media player.
 * Registering a track also records its length in a static map. Tests open the screen and wait for
 * its adapter, because rows exist only after the feed is expanded. They then act on views, menu
 * items or intents and let simulated time pass through the host's settle and elapse calls. The
 * rows are in the order Chime, Bell, Cita Live, Episode 1, Episode 2.
 */
package com.ralreria.Cita;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from Audio361869's control bar, list, menu and notification, and each screen's binding
 * of the audio service. The phone's media player knows its tracks: Chime (asset, 4 s), Bell (URL,
 * 6 s), Cita Live (stream, dropped after 8 s) and the feed's Episode 1 and Episode 2 (3 s each).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   /**
    * The same Bell address registers the track and, in the error test, makes the player fail to
    * open it.
    */
   private static final String BELL = Radio.BASE + "/audio/bell.mp3";
   /**
    * Maps each title to its length in milliseconds. It is static and refilled with the same five
    * entries before every test, and the shuffle test uses its keys as the full set of titles.
    */
   private static final Map<String, Integer> LENGTHS = new HashMap<>();

   private final Application app = RuntimeEnvironment.getApplication();
   private Host host;
   private AudioService service;
   private ActivityController<Audio361869> controller;
   private Audio361869 screen;

   @Before
   public void registerTracks() throws Exception {
      // Radio.start also sets the server delay back to 0, undoing the 2000 ms delay that
      // prevAndNextWithNoPlaylistToastIt leaves behind.
      Radio.start();
      host = new Host(app);
      service = host.service(AudioService.class);
      // track both records the length and returns it, so each length is written in one place.
      host.playableAsset("chime.mp3", track("Chime", 4000));
      host.playable(BELL, track("Bell", 6000));
      host.playable(Radio.BASE + "/live", track("Cita Live", 8000));
      host.playable(Radio.BASE + "/audio/episode1.mp3", track("Episode 1", 3000));
      host.playable(Radio.BASE + "/audio/episode2.mp3", track("Episode 2", 3000));
   }

   @Test
   public void tappingARowPlaysItsTrackWithTitleTimesAndMovingSeekBar() {
      open();
      // Row 1 is Bell; its 6000 ms length is shown as "0:06".
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      assertEquals("Bell", host.text(screen, R.id.track_title));
      assertEquals("0:06", host.text(screen, R.id.time_total));
      host.elapse(2500);
      assertNotEquals("0:00", host.text(screen, R.id.time_current));
      // The seek bar's progress is in milliseconds, so after 2500 ms it must be at least 1000. The
      // slack allows for progress updating less often than the clock.
      assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
   }

   @Test
   public void controlBarPausesPlaysStepsAndSeeksThePlayingList() {
      open();
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));

      host.click(screen, R.id.pause);
      // Pausing is waited for rather than read at once; settle returns whether the condition held
      // within 1000 ms.
      assertTrue(host.settle(1000, service::isPaused));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      // While paused, the current time is hidden at some point within a second, so the check polls
      // instead of reading the view once.
      assertTrue(host.settle(1000, () -> screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE));
      int pausedAt = service.getPosition();
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
      // Resuming must continue from the paused position rather than restart the track.
      assertTrue(service.getPosition() >= pausedAt);

      // From Chime on row 0, next plays Bell on row 1 and prev returns to Chime.
      host.click(screen, R.id.next);
      assertTrue(host.playing("Bell"));
      host.click(screen, R.id.prev);
      assertTrue(host.playing("Chime"));

      SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
      // Calling the listener with fromUser true acts like a drag to 3000 ms, which then reads
      // "0:03".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
      assertTrue(host.settle(500, () -> service.getPosition() >= 3000));
      assertEquals("0:03", host.text(screen, R.id.time_current));
   }

   @Test
   public void controlBarStepsTheScreensOwnListWhileAnotherIsInTheService() {
      // The four parallel one-element arrays describe a single Bell track, whose last value marks
      // its source as URL.
      Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other")
              .addTracks(new String[] {BELL}, new String[] {"Other bell"}, new String[] {""},
                      new String[] {"URL"}).build();
      service.setPlaylist(other);
      open();

      // No row is active at first, so two nexts end on row 1 and prev returns to row 0. The
      // service keeps the other playlist throughout.
      host.click(screen, R.id.next);
      host.click(screen, R.id.next);
      assertTrue(host.row(screen, 1).isActivated());
      host.click(screen, R.id.prev);
      assertTrue(host.row(screen, 0).isActivated());
      assertSame(other, service.getPlaylist());

      // Play then uses the screen's active row, row 0, not the service's list.
      host.click(screen, R.id.play);
      assertTrue(host.playing("Chime"));
   }

   @Test
   public void shuffleButtonAndSubmenuSetIconToastAndPreference() {
      open();
      ImageButton icon = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
      // The filter in the sequential state is kept to show that turning shuffle off restores it.
      Object sequentialFilter = icon.getColorFilter();

      host.click(screen, R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
      assertNotEquals(sequentialFilter, icon.getColorFilter());
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

      screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
      assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
      assertEquals(sequentialFilter, icon.getColorFilter());
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
   }

   @Test
   public void repeatButtonCyclesOffOneAllAndSubmenuSetsAMode() {
      open();
      ImageButton icon = (ImageButton) screen.findViewById(R.id.indicator_repeat);
      // The repeat mode starts at OFF, so clicks cycle ONE_TRACK, ALL_TRACKS and back to OFF. Each
      // index pairs a toast with its mode.
      String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
      Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
              Playlist.RepeatMode.OFF};
      for (int i = 0; i < modes.length; i++) {
         host.click(screen, R.id.indicator_repeat);
         assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
         assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
         assertEquals(modes[i], service.getRepeatMode());
         // Only ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat
         // icon.
         assertEquals(modes[i] == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp :
                 R.drawable.ic_repeat_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
      }

      // The submenu sets a mode directly, here from OFF straight to ONE_TRACK.
      screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_single));
      assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
      assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
   }

   @Test
   public void menuStopStopsPlaybackAndGotoCurrentTrackToasts() {
      open();
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));

      screen.onOptionsItemSelected(menuItem(R.id.stop));
      assertTrue(host.settle(1000, () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
      // Stopping clears the title to empty and shows the play button, and goto then has no current
      // track to scroll to.
      assertEquals("", host.text(screen, R.id.track_title));
      assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

      screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void notificationReopensTheScreenOnTheTrackItPlays() throws Exception {
      open();
      host.tapRow(screen, 1);
      assertTrue(host.playing("Bell"));
      // The screen is closed so that the notification must bring it back by itself.
      controller.pause().stop().destroy();

      NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = shadowOf(manager).getAllNotifications().get(0);
      assertEquals("Bell", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
      notification.contentIntent.send();
      Intent reopen = shadowOf(app).getNextStartedActivity();
      // The notification's intent carries the index of the playing track, 1 for Bell, and marks
      // itself as coming from the notification.
      assertEquals(1, reopen.getIntExtra("AutoPlayTrack", -1));
      assertTrue(reopen.getBooleanExtra("fromNotification", false));
      screen = Robolectric.buildActivity(Audio361869.class, reopen).setup().get();
      // Rows exist only once the reopened screen's list arrives, so the activated check must wait
      // for it.
      waitForList();
      assertTrue(host.row(screen, 1).isActivated());
      assertTrue(host.playing("Bell"));
      assertEquals("Bell", host.text(screen, R.id.track_title));
   }

   @Test
   public void atATracksEndRepeatModesPickTheNextTrackOrStop() {
      open();
      host.tapRow(screen, 0);
      assertTrue(host.playing("Chime"));
      // Each elapse runs 100 ms past the track's end: 4100 for the 4000 ms Chime, after which Bell
      // plays next.
      host.elapse(4100);
      assertTrue(host.playing("Bell"));

      screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_single));
      host.elapse(6100);
      assertTrue(host.playing("Bell"));
      // With ONE_TRACK the 6000 ms Bell starts over, so its position is back under a second.
      assertTrue(service.getPosition() < 1000);

      screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
      host.tapRow(screen, 4);
      assertTrue(host.playing("Episode 2"));
      host.elapse(3100);
      // With ALL_TRACKS the end of the last row, Episode 2, wraps to Chime on row 0. With OFF the
      // same end stops playback.
      assertTrue(host.playing("Chime"));

      screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_off));
      host.tapRow(screen, 4);
      assertTrue(host.playing("Episode 2"));
      host.elapse(3100);
      assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
   }

   @Test
   public void inShuffleTheTracksEndsPlayEachTrackOnceFromTheCurrentOneThenStop() {
      open();
      host.tapRow(screen, 4);
      assertTrue(host.playing("Episode 2"));
      host.click(screen, R.id.indicator_shuffle);
      List<String> played = new ArrayList<>();
      // Each loop waits up to a second for playback, records the title, then runs 100 ms past that
      // track's length. The loop ends when playback has stopped.
      while (host.settle(1000, service::isPlaying)) {
         played.add(service.getCurrentItem().title);
         host.elapse(LENGTHS.get(played.get(played.size() - 1)) + 100);
      }
      assertEquals("Episode 2", played.get(0));
      assertEquals(new HashSet<>(LENGTHS.keySet()), new HashSet<>(played));
      // The same titles and the same count, five, show that each track played exactly once.
      assertEquals(LENGTHS.size(), played.size());
   }

   @Test
   public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlaysTheTrack() {
      open();
      // The first screen is closed before a fresh host and service replace the fields.
      controller.pause().stop().destroy();
      // Later a fresh service gets the play that a finished download sends, as the screen makes it.
      host = new Host(app);
      service = host.service(AudioService.class);
      app.startService(playSentAfterADownload(1));
      // The service lacks this playlist, so it must run the load intent first; index 1 then
      // resolves to Bell.
      assertTrue(host.playing("Bell"));
   }

   @Test
   public void aPlayForAFeedPlaylistThatTheScreenThenExpandsPlaysTheExpandedTrack() {
      // A play that a finished download sends for an episode, before the feed is first read.
      app.startService(playSentAfterADownload(3));
      open();
      assertTrue(host.playing("Episode 1"));
   }

   @Test
   public void eachScreenStoppedBeforeTheServiceConnectsUnbindsAndBindsAgainWhenRestarted() {
      for (Class<? extends AndromoActivity> screenClass : Arrays.asList(Audio361869.class, Audio361871.class,
              Audio361872.class, Audio361874.class, Audio361876.class)) {
         // Each screen is created, started and stopped at once, before its service connection
         // arrives. Stopping must then leave no binding.
         ActivityController<? extends AndromoActivity> stopped = Robolectric.buildActivity(screenClass).create().start();
         stopped.stop();
         assertTrue(screenClass.getName(), shadowOf(app).getBoundServiceConnections().isEmpty());
         stopped.restart();
         // After a restart, 200 ms is allowed for the bind, and exactly one connection must exist.
         host.settle(200, () -> false);
         assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
         // Stopping again leaves no binding behind for the next class's empty check.
         stopped.stop();
      }
   }

   @Test
   public void prevAndNextWithNoPlaylistToastIt() throws Exception {
      // The feed is slow, so the screen has no playlist yet.
      Radio.delay(2000);
      screen = host.launch(Audio361869.class).get();
      host.click(screen, R.id.prev);
      assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
      // The toast record is cleared so the second check cannot pass on the first toast.
      ShadowToast.reset();
      host.click(screen, R.id.next);
      assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
      waitForList(); // so no expand of this test's is left running into the next
   }

   @Test
   public void aTrackThePlayerCannotOpenSendsAnErrorThatTheScreenShows() {
      // Opening the Bell data source now throws IOException inside the fake player.
      ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("unreachable"));
      open();
      host.tapRow(screen, 1);
      // The failure is shown in the title view as "Unable to play " plus the track title, and
      // playback ends Stopped.
      assertTrue(host.settle(1000, () -> host.text(screen, R.id.track_title).equals("Unable to play Bell")));
      assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
   }

   /**
    * Notes the length of the track of this title, and gives it.
    */
   private static int track(String title, int millis) {
      LENGTHS.put(title, millis);
      return millis;
   }

   /**
    * The play of the screen's track that a finished download sends, as the screen makes it.
    */
   private Intent playSentAfterADownload(int track) {
      // Builds the PLAY intent as the screen makes it: the track index, the screen's playlist id,
      // and a PendingIntent that asks the playlist manager to LOAD the saved playlist file. The
      // strings have to match the ones the screen uses.
      return new Intent("com.ralreria.Cita.audio.action.PLAY", null, app, AudioService.class)
              .putExtra("com.ralreria.Cita.extra.TRACK_INDEX", track)
              .putExtra("com.ralreria.Cita.extra.PLAYLIST_ID", "Audio361869/playlist_828772_633959_361869")
              .putExtra("com.ralreria.Cita.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                      Audio361869_PlaylistManager.createLoadIntent(app, "Audio361869_playlist.json"), 0));
   }

   /**
    * Opens the screen and waits for its list, which comes once its feed is expanded.
    */
   private void open() {
      controller = host.launch(Audio361869.class);
      screen = controller.get();
      waitForList();
   }

   private void waitForList() {
      // The list counts as present once the RecyclerView has an adapter. The result is not
      // checked, so a list that never comes shows up as later failures.
      host.settle(5000, () -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
   }

   private MenuItem menuItem(int id) {
      return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
   }

   private SharedPreferences prefs() {
      // The preference file where the screen stores the shuffle and repeat modes.
      return app.getSharedPreferences("com.ralreria.Cita.AudioActivity", 0);
   }
}
