package com.ralreria.Cita;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio361872TrackListener implements MetadataFetchTask.LoadCallback {
    final Audio361872 activity;
    final AudioItem item;

    Audio361872TrackListener(Audio361872 audio361872, AudioItem audiosrc) {
        activity = audio361872;
        item = audiosrc;
    }

    @Override
    public final void onTrackDataReady(LoadResult loadresult) {
        Audio361872.handleTrackData(activity, item, loadresult);
    }

    @Override
    public final void onPathResult(String s, int i) {
        // Only codes -1 and -3 keep the message on the activity; all other error codes are
        // ignored.
        switch (i) {
            default:
                return;

            case -3: 
            case -1: 
                activity.lastBadHtml = s;
                return;
        }
    }
}
