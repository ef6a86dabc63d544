package com.ralreria.Cita;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
public interface InfoCallback {
   void onTrackInfoLoaded(TrackInfo result);
}
