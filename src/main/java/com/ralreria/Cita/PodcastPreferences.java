package com.ralreria.Cita;

import android.content.Context;

/**
 * The podcast settings, kept in the app's shared preferences.
 */
public class PodcastPreferences {

   static StreamType getStreamType(Context context) {
      String name = context.getSharedPreferences("com.ralreria.Cita.PodcastPreferences",
              Context.MODE_PRIVATE).getString("STREAM_TYPE", StreamType.STREAM.name());
      return StreamType.valueOf(name);
   }
}
