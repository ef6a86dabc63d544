package com.ralreria.Cita;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio361874TrackErrorTask
    implements Runnable
{

    Audio361874TrackErrorTask(Audio361874 audio361874)
    {
        activity = audio361874;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio361874 activity;
}
