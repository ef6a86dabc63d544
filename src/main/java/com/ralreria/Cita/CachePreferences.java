package com.ralreria.Cita;

/**
 * The audio cache settings. (Skeleton for the build; filled with the cache issue.)
 */
public class CachePreferences {

   static boolean isCachingAllowed() {
      return true;
   }

   static boolean isCacheEnabled() {
      return true;
   }

   static boolean isDownloadEnabled() {
      return true;
   }
}
