package com.ralreria.Cita;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio361872TrackErrorTask implements Runnable {
    final Audio361872 activity;

    Audio361872TrackErrorTask(Audio361872 audio361872) {
        activity = audio361872;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
