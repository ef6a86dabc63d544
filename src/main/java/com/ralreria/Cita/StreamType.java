package com.ralreria.Cita;

/**
 * How a podcast episode is played.
 */
public enum StreamType {
   STREAM
}
