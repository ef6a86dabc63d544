package com.ralreria.Cita;

/**
 * Where a PlaylistManager is with its playlist file; stored by name in its preferences.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   SAVING,
   SAVED,
   ERROR_SAVING,
   EXPANDING,
   EXPANDED,
   CANCELLED_EXPANDING,
   ERROR_EXPANDING
}
