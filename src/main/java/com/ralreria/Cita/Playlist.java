/*
 * Holds a screen's tracks, the index of the current one and, in shuffle mode, a permuted play
 * order. advance and previous walk that order by position and store the item index it maps to.
 * PlaylistBuilder assembles a playlist from resource arrays, fetching podcast RSS feeds and adding
 * their episodes where the feed entry stood. PlaylistLoader saves and restores a playlist as JSON
 * in app-private storage. Both keep a volatile state that another thread may set to CANCELLED.
 * build and read check it between steps, so a cancelled run gives no new playlist.
 */
package com.ralreria.Cita;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, its current track and its play order.
 */
public class Playlist {

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /**
    * MANUAL lets advance wrap past the last track even with repeat off; only TRACK_ENDED honours
    * ONE_TRACK.
    */
   public enum AdvanceReason { MANUAL, TRACK_ENDED }

   public enum ExpandPolicy { AUTOMATIC }

   String id;
   String title;
   String description;
   String language;
   String category;
   String imageUrl;
   String folder;
   String playlistId;
   ExpandPolicy expandPolicy;
   ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   RepeatMode repeatMode = RepeatMode.OFF;
   /**
    * matches compares this field, so two otherwise equal playlists in different playback states
    * don't match.
    */
   AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

   private final List<AudioItem> items = new ArrayList<AudioItem>();
   /**
    * -1 means no current track; getItem and getCurrentItem then return null.
    */
   private int currentIndex = -1;
   /**
    * shuffleOrder[position] is the item index played at that position. It is null until shuffle
    * runs, and trackAt ignores it whenever its length differs from the item count.
    */
   private int[] shuffleOrder;

   Playlist(String id, String title) {
      this.id = id;
      this.title = title;
   }

   /**
    * True when the track types name a podcast feed, which has to be expanded into its episodes.
    */
   static boolean isExpandable(Context context, int typesResId, int filesResId) {
      // Only the first min(types, files) entries are checked. valueOf throws
      // IllegalArgumentException for a type string that names no Source constant.
      String[] types = context.getResources().getStringArray(typesResId);
      String[] files = context.getResources().getStringArray(filesResId);
      for (int i = 0; (i < types.length) && (i < files.length); i++) {
         if (AudioItem.Source.valueOf(types[i]) == AudioItem.Source.PODCAST) {
            return true;
         }
      }
      return false;
   }

   static void validateState() {
   }

   int size() {
      return items.size();
   }

   boolean isValidIndex(int index) {
      return (index >= 0) && (index < items.size());
   }

   AudioItem getItem(int index) {
      return (isValidIndex(index) ? items.get(index) : null);
   }

   String getItemKey(int index) {
      AudioItem item = getItem(index);
      return (item != null ? item.uri : null);
   }

   int getCurrentIndex() {
      return currentIndex;
   }

   void setCurrentIndex(int index) {
      currentIndex = index;
   }

   boolean isCurrentIndex(int index) {
      // -1 is excluded, so an unset current index never counts as matching an index of -1.
      return (index != -1) && (index == currentIndex);
   }

   AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   int indexOf(AudioItem item) {
      for (int i = 0; i < items.size(); i++) {
         if (items.get(i).matches(item)) {
            return i;
         }
      }
      return -1;
   }

   int indexOf(String uri) {
      for (int i = 0; i < items.size(); i++) {
         // The first match wins, so with duplicate uris the earliest index is returned.
         if (items.get(i).uri.equals(uri)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Same list: the same playlist id, whatever its tracks and state.
    */
   boolean isSamePlaylist(Playlist other) {
      // A null id never matches, not even another playlist whose id is also null.
      return (other != null) && (id != null) && id.equals(other.id);
   }

   /**
    * The very same object.
    */
   boolean isSameAs(Playlist other) {
      return (this == other);
   }

   /**
    * Same list, same tracks, same current track and same playback state.
    */
   boolean matches(Playlist other) {
      // The cheap checks come first. Past this point the sizes are equal, so indexing other.items
      // below stays in range.
      if (!isSamePlaylist(other) || (other.size() != size()) ||
              (other.currentIndex != currentIndex) || (other.playbackState != playbackState)) {
         return false;
      }
      for (int i = 0; i < items.size(); i++) {
         if (!AudioItem.sameItem(items.get(i), other.items.get(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Makes a new random play order that starts with the current track.
    */
   void shuffle() {
      List<Integer> order = new ArrayList<Integer>();
      for (int i = 0; i < items.size(); i++) {
         order.add(i);
      }
      Collections.shuffle(order);
      // With items 0..3, current 2 and a shuffled order of [3,2,0,1], the order becomes [2,3,0,1],
      // so position 0 plays the current track and advance goes on from it.
      if (isValidIndex(currentIndex)) {
         // Integer.valueOf makes remove take the element itself rather than a position.
         order.remove(Integer.valueOf(currentIndex));
         order.add(0, currentIndex);
      }
      shuffleOrder = new int[order.size()];
      for (int i = 0; i < shuffleOrder.length; i++) {
         shuffleOrder[i] = order.get(i);
      }
   }

   /**
    * Maps a play-order position to an item index. In sequential mode, or with a missing or stale
    * shuffle order, the position is the index itself.
    */
   private int trackAt(int position) {
      if ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) &&
              (shuffleOrder.length == items.size())) {
         return shuffleOrder[position];
      }
      return position;
   }

   /**
    * Linear inverse of trackAt; it returns -1 for an index that is no item, such as the -1 of no
    * current track.
    */
   private int positionOf(int index) {
      for (int position = 0; position < items.size(); position++) {
         if (trackAt(position) == index) {
            return position;
         }
      }
      return -1;
   }

   /**
    * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the last
    * track only ALL_TRACKS or a manual step go back to the first.
    * @return false when there is no next track.
    */
   boolean advance(AdvanceReason reason) {
      if (items.isEmpty()) {
         return false;
      }
      if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) &&
              isValidIndex(currentIndex)) {
         return true;
      }
      // With no current track, positionOf gives -1, so advance starts at position 0.
      int position = positionOf(currentIndex) + 1;
      if (position >= items.size()) {
         // Example with 3 tracks and the current one at position 2: OFF with TRACK_ENDED returns
         // false and keeps the current track, while MANUAL or ALL_TRACKS wrap to position 0.
         if ((repeatMode != RepeatMode.ALL_TRACKS) && (reason != AdvanceReason.MANUAL)) {
            return false;
         }
         position = 0;
      }
      currentIndex = trackAt(position);
      return true;
   }

   /**
    * Moves to the previous track in play order, staying on the first.
    */
   void previous() {
      if (!items.isEmpty()) {
         // Clamping keeps the first track current. With no current track, positionOf gives -1, and
         // max(-2, 0) also lands on position 0.
         currentIndex = trackAt(Math.max(positionOf(currentIndex) - 1, 0));
      }
   }

   /**
    * Builds a playlist from a screen's track arrays; a podcast feed track is read from the network
    * and replaced by the feed's episodes.
    */
   static class PlaylistBuilder {
      String playlistKey;
      String title;
      String playlistId;
      String description;
      String language;
      String category;
      String imageUrl;
      ExpandPolicy expandPolicy;
      ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      RepeatMode repeatMode = RepeatMode.OFF;

      /**
       * Volatile so that a cancel from another thread is seen by build and readFeed, which poll it
       * between tracks and between XML events.
       */
      private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
      /**
       * Empty by default, so build on a builder without tracks gives an empty playlist. titles,
       * descriptions and types are read at the same index as files and must be at least as long.
       */
      private String[] files = new String[0];
      private String[] titles;
      private String[] descriptions;
      private String[] types;

      PlaylistBuilder(Context context) {
      }

      PlaylistBuilder(String id, String title) {
         this.playlistKey = id;
         this.title = title;
      }

      PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                                    int descriptionsResId, int typesResId) {
         Resources res = context.getResources();
         return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                 res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
      }

      PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                String[] types) {
         this.files = files;
         this.titles = titles;
         this.descriptions = descriptions;
         this.types = types;
         return this;
      }

      boolean isPending() {
         return (state == PlaylistLoader.State.PENDING);
      }

      boolean isRunning() {
         return (state == PlaylistLoader.State.RUNNING);
      }

      boolean isCancelled() {
         return (state == PlaylistLoader.State.CANCELLED);
      }

      void cancel() {
         state = PlaylistLoader.State.CANCELLED;
      }

      /**
       * @return the playlist, or null when it was cancelled or a feed could not be read.
       */
      Playlist build() {
         // A cancel before build starts gives null at once. Otherwise the state goes to RUNNING
         // and ends as DONE, FAILED or CANCELLED.
         if (state == PlaylistLoader.State.CANCELLED) {
            return null;
         }
         state = PlaylistLoader.State.RUNNING;
         Playlist playlist = new Playlist(playlistKey, title);
         playlist.playlistId = playlistId;
         playlist.expandPolicy = expandPolicy;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.description = description;
         playlist.language = language;
         playlist.category = category;
         playlist.imageUrl = imageUrl;
         for (int i = 0; i < files.length; i++) {
            // valueOf throws IllegalArgumentException for an unknown type string, and build does
            // not catch it.
            AudioItem.Source source = AudioItem.Source.valueOf(types[i]);
            if (source == AudioItem.Source.PODCAST) {
               try {
                  readFeed(playlist, files[i]);
               } catch (IOException | XmlPullParserException e) {
                  e.printStackTrace();
                  // An error that comes after a cancel leaves the state CANCELLED, so callers can
                  // tell a cancel from a failed feed.
                  if (state != PlaylistLoader.State.CANCELLED) {
                     state = PlaylistLoader.State.FAILED;
                  }
                  return null;
               }
            } else {
               playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
            }
            // This is checked after each track, including after readFeed returns early on a
            // cancel, so a half-read feed is never returned.
            if (state == PlaylistLoader.State.CANCELLED) {
               return null;
            }
         }
         state = PlaylistLoader.State.DONE;
         return playlist;
      }

      /**
       * Reads an RSS feed: the channel's details go to the playlist, each item with an enclosure
       * becomes a track.
       */
      private void readFeed(Playlist playlist, String feedUrl)
              throws IOException, XmlPullParserException {
         HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
         try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(in, null);
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
               if (state == PlaylistLoader.State.CANCELLED) {
                  return;
               }
               // getName is null for text events, which match neither branch below.
               String tag = parser.getName();
               if (event == XmlPullParser.END_TAG) {
                  if ("item".equals(tag)) {
                     // An item with no enclosure url is dropped.
                     if (item.uri != null) {
                        playlist.items.add(item);
                     }
                     item = null;
                  } else if ("image".equals(tag)) {
                     inImage = false;
                  }
               } else if (event == XmlPullParser.START_TAG) {
                  if ("item".equals(tag)) {
                     // Each episode starts with a URL source and a null uri, which only an
                     // enclosure inside the item fills in.
                     item = new AudioItem(null, "", "", AudioItem.Source.URL);
                  } else if ("image".equals(tag)) {
                     inImage = true;
                  } else if ("enclosure".equals(tag) && (item != null)) {
                     item.uri = parser.getAttributeValue(null, "url");
                  } else if ("url".equals(tag) && inImage) {
                     // The channel image's url becomes the playlist image. inImage also keeps the
                     // image's own title and description off the playlist.
                     playlist.imageUrl = parser.nextText();
                  } else if ("title".equals(tag) && !inImage) {
                     // Outside any item, title and description set the channel's values, replacing
                     // the title the builder was given.
                     if (item != null) {
                        item.title = parser.nextText();
                     } else {
                        playlist.title = parser.nextText();
                     }
                  } else if ("description".equals(tag) && !inImage) {
                     if (item != null) {
                        item.description = parser.nextText();
                     } else {
                        playlist.description = parser.nextText();
                     }
                  } else if ("language".equals(tag) && (item == null)) {
                     // language and category only count at channel level, outside any item.
                     playlist.language = parser.nextText();
                  } else if ("category".equals(tag) && (item == null)) {
                     playlist.category = parser.nextText();
                  }
               }
            }
         } finally {
            connection.disconnect();
         }
      }
   }

   /**
    * Reads and writes a playlist file in the app's files folder, with the time it was written.
    */
   static class PlaylistLoader {

      enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

      /**
       * Volatile for the same cross-thread cancel; read keeps its result only if the state is not
       * CANCELLED by then.
       */
      volatile State state = State.PENDING;
      /**
       * Milliseconds since the epoch at which the file was written, as loaded by read.
       */
      long timestamp;
      private Playlist playlist;

      PlaylistLoader() {
      }

      PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      boolean isPending() {
         return (state == State.PENDING);
      }

      boolean isRunning() {
         return (state == State.RUNNING);
      }

      boolean isCancelled() {
         return (state == State.CANCELLED);
      }

      boolean hasFailed() {
         return (state == State.FAILED);
      }

      /**
       * Returns the last playlist read, or the one given at construction; null before either.
       */
      Playlist getPlaylist(Context context) {
         return playlist;
      }

      /**
       * @throws java.io.FileNotFoundException when there is no such file.
       */
      void read(Context context, String filename) throws IOException {
         state = State.RUNNING;
         StringBuilder text = new StringBuilder();
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                 context.openFileInput(filename), "UTF-8"))) {
            // write stores the JSON on one line, so joining lines without their breaks loses
            // nothing for files it wrote.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
               text.append(line);
            }
            JSONObject json = new JSONObject(text.toString());
            // optString with a null fallback keeps absent keys null rather than empty.
            Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
            result.description = json.optString("description", null);
            result.language = json.optString("language", null);
            result.category = json.optString("category", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.playlistId = json.optString("playlistId", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
               JSONObject track = tracks.getJSONObject(i);
               // uri and source are required. A missing key throws JSONException and an unknown
               // source name throws IllegalArgumentException, both wrapped in an IOException
               // below. A missing title or description becomes an empty string.
               AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                       track.optString("description"),
                       AudioItem.Source.valueOf(track.getString("source")));
               item.artist = track.optString("artist", null);
               item.album = track.optString("album", null);
               item.year = track.optString("year", null);
               result.items.add(item);
            }
            timestamp = json.getLong("timestamp");
            // A read cancelled meanwhile still sets timestamp, but it keeps the previous playlist
            // and state.
            if (state != State.CANCELLED) {
               playlist = result;
               state = State.DONE;
            }
         } catch (JSONException | IllegalArgumentException e) {
            // Only parse errors are wrapped here; I/O errors such as a missing file pass through
            // as they are.
            state = State.FAILED;
            throw new IOException("Bad playlist file " + filename, e);
         }
      }

      void write(Context context, String filename) throws IOException {
         state = State.RUNNING;
         try {
            JSONObject json = new JSONObject();
            // The write time, which read loads into timestamp.
            json.put("timestamp", System.currentTimeMillis());
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            // put with a null value removes the key, so null fields are left out and read restores
            // them as null.
            json.put("description", playlist.description);
            json.put("language", playlist.language);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("playlistId", playlist.playlistId);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
               JSONObject track = new JSONObject();
               track.put("uri", item.uri);
               track.put("title", item.title);
               track.put("description", item.description);
               // The source is stored by enum name, which read turns back with valueOf.
               track.put("source", item.source.name());
               track.put("artist", item.artist);
               track.put("album", item.album);
               track.put("year", item.year);
               tracks.put(track);
            }
            json.put("tracks", tracks);
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
               writer.write(json.toString());
            }
            state = State.DONE;
         } catch (JSONException e) {
            state = State.FAILED;
            throw new IOException("Unable to write " + filename, e);
         }
      }
   }
}
