/*
 * Runnable for the Audio361876 activity that removes dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.ralreria.Cita;

import android.widget.Toast;

final class Audio361876TrackErrorTask
	implements Runnable {
  final Audio361876 outer;
  Audio361876TrackErrorTask(Audio361876 outer) { this.outer = outer; }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
