/*
 * Holds a track's uri, texts and Source; sameItem compares tracks by uri and title, and the whole
 * item, source included, is written to and read from a Parcel in a fixed field order.
 */
package com.ralreria.Cita;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

   /**
    * Where a track comes from, as named in a screen's track types array.
    */
   public enum Source {
      ASSET,
      URL,
      LIVE,
      PODCAST;

      public boolean isLive() {
         return (this == LIVE);
      }
   }

   String uri;
   String title;
   String description;
   String artist;
   String album;
   String year;
   Source source;

   AudioItem(String uri, String title, String description, Source source) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.source = source;
   }

   static AudioItem empty() {
      return new AudioItem("", "", "", Source.URL);
   }

   /**
    * Same track: both have the same non-empty uri and the same title.
    */
   static boolean sameItem(AudioItem a, AudioItem b) {
      // The same reference, two nulls included, always counts; otherwise an item with a null or
      // empty uri matches nothing, so two distinct items both with uri "" are not the same.
      return (a == b) || ((a != null) && a.matches(b));
   }

   boolean matches(AudioItem other) {
      return (other != null) && (uri != null) && (uri.length() > 0) && uri.equals(other.uri) &&
              ((title == null) ? (other.title == null) : title.equals(other.title));
   }

   boolean isUrl() {
      // Only the uri's scheme counts here, not source.
      return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   boolean isAsset() {
      return (source == Source.ASSET);
   }

   boolean isPlayable() {
      // A PODCAST item is never playable, whatever its uri.
      return (uri != null) && (uri.length() > 0) && (source != Source.PODCAST);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      // source must not be null, as its name is written; createFromParcel reads the fields back in
      // this same order.
      out.writeString(source.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         // A name that is not a Source constant makes valueOf throw IllegalArgumentException.
         item.source = Source.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
