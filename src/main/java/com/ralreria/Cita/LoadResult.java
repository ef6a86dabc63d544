package com.ralreria.Cita;

/**
 * The statistics a live stream's server gives: whether it is online, its listeners, its bitrate
 * and the song playing.
 */
public class LoadResult {
   private static final LoadResult NONE = new LoadResult();

   int online;
   int currentListeners;
   int uniqueListeners;
   int peakListeners;
   int maxListeners;
   int bitrate;
   String description = "";

   /**
    * The one result that stands for no statistics; compared by identity.
    */
   static LoadResult none() {
      return NONE;
   }

   String getDescription() {
      return description;
   }
}
