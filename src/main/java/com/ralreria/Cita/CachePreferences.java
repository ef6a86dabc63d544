package com.ralreria.Cita;

/**
 * The audio cache settings. The screens and the cache service read them with no Context, as
 * fixed choices of the app: files are cached, and queued downloads are started again.
 */
public class CachePreferences {

   static boolean isCachingAllowed() {
      return isCacheEnabled();
   }

   static boolean isCacheEnabled() {
      return true;
   }

   static boolean isDownloadEnabled() {
      return true;
   }
}
