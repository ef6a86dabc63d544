package com.ralreria.Cita;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key (a track's url): state, downloaded flag, file path and
 * playback position. A map is read from and written to an index file in the app's files folder.
 */
public class AudioCacheMap {

   interface MapListener {
      void onDeleteResult(String fileUid, String filePath, boolean success);
   }

   static AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

   MapListener mapListener;
   AudioCacheApi.StatusListener statusListener;
   // The service's receivers and the background tasks use a map at the same time
   private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

   AudioCacheMap(MapListener listener) {
      mapListener = listener;
   }

   private CacheItem entry(String uid) {
      CacheItem item = items.get(uid);
      if (item == null) {
         item = new CacheItem();
         item.uid = uid;
         items.put(uid, item);
      }
      return item;
   }

   /**
    * Copies the other map's entries into this one; the other map's entry wins for a key both hold.
    */
   void mergeFrom(AudioCacheMap other) {
      items.putAll(other.items);
   }

   void setProgress(String uid, int value) {
      entry(uid).progress = value;
   }

   /**
    * Every state set is told to the status listener, which marks the map as changed.
    */
   void setState(String uid, CacheItem.CacheState state) {
      entry(uid).state = state;
      if (statusListener != null) {
         statusListener.onStatusChanged(uid, state);
      }
   }

   CacheItem.CacheState getState(String uid) {
      return getItem(uid).state;
   }

   void setFlag(String uid, boolean flag) {
      entry(uid).pinned = flag;
   }

   void setPath(String uid, String path) {
      entry(uid).filename = path;
   }

   boolean contains(String uid) {
      return items.containsKey(uid);
   }

   boolean isCached(String uid) {
      CacheItem item = getItem(uid);
      return item.pinned && (item.filename.length() > 0);
   }

   String getFilePath(String uid) {
      return getItem(uid).filename;
   }

   /**
    * The folder of the downloaded files. A map has no Context, so it is found through
    * java.io.tmpdir, which Android points at the app's own cache folder when the app starts: no
    * storage permission is needed, and a file the system clears is downloaded again. Under
    * Robolectric it is the JVM's temporary folder unless the host points it likewise.
    */
   String getDirectory() {
      return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
   }

   /**
    * A path in the folder that stands for this key alone: the key's hash and the name at the end
    * of the url, e.g. "1f3a9c2e_bell.mp3".
    */
   String createFilePath(String uid) {
      String name = uid.substring(uid.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
      return new File(getDirectory(), Integer.toHexString(uid.hashCode()) + "_" + name).getPath();
   }

   CacheItem getItem(String uid) {
      CacheItem item = (uid != null) ? items.get(uid) : null;
      return (item != null) ? item : CacheItem.empty();
   }

   /**
    * @throws java.io.FileNotFoundException when there is no such file.
    */
   static AudioCacheMap read(Context context, String filename) throws IOException {
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
              context.openFileInput(filename), "UTF-8"))) {
         for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line);
         }
         AudioCacheMap cacheMap = new AudioCacheMap(null);
         JSONArray entries = new JSONArray(text.toString());
         for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = cacheMap.entry(entry.getString("uid"));
            item.filename = entry.getString("filename");
            item.pinned = entry.getBoolean("pinned");
            item.progress = entry.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
         }
         return cacheMap;
      } catch (JSONException | IllegalArgumentException e) {
         throw new IOException("Bad cache file " + filename, e);
      }
   }

   void write(Context context, String filename) throws IOException {
      try {
         JSONArray entries = new JSONArray();
         for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("uid", item.uid);
            entry.put("filename", item.filename);
            entry.put("pinned", item.pinned);
            entry.put("progress", item.progress);
            entry.put("state", item.state.name());
            entries.put(entry);
         }
         try (Writer writer = new OutputStreamWriter(
                 context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(entries.toString());
         }
      } catch (JSONException e) {
         throw new IOException("Unable to write " + filename, e);
      }
   }
}
