package com.ralreria.Cita;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
   String artist;
   String album;
   String year;
}
