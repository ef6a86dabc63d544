package com.ralreria.Cita;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio361872TrackListener implements MetadataFetchTask.LoadCallback {
    final Audio361872 activity;
    final AudioItem item;

    Audio361872TrackListener(Audio361872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDataReady(LoadResult result) {
        Audio361872.handleTrackData(activity, item, result);
    }

    @Override
    public final void onPathResult(String uri, int pageResult) {
        // Only codes -1 and -3 keep the message on the activity; all other error codes are
        // ignored.
        switch (pageResult) {
            default:
                return;

            case -3: 
            case -1: 
                activity.lastBadHtml = uri;
                return;
        }
    }
}
