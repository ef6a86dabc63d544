package com.ralreria.Cita;

import android.widget.Toast;

/**
 * Closes the progress dialog (3) and shows a long toast saying track info could not be fetched.
 */
final class Audio361874TrackErrorTask
    implements Runnable
{

    Audio361874TrackErrorTask(Audio361874 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio361874 activity;
}
