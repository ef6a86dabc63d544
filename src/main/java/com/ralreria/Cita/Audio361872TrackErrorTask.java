package com.ralreria.Cita;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when there is no track to fetch info for.
 */
final class Audio361872TrackErrorTask implements Runnable {
    final Audio361872 activity;

    Audio361872TrackErrorTask(Audio361872 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio361872.PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
