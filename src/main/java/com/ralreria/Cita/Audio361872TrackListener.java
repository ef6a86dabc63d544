/*
 * Passes the results of a metadata fetch for one AudioItem back to Audio361872: ready track data
 * goes to the static handleTrackData together with the item, while path results can record a uri
 * in activity.lastBadHtml for use elsewhere.
 */
package com.ralreria.Cita;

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
        // Only PAGE_NOT_FETCHED and PAGE_UNUSABLE keep the uri on the activity; every other code
        // is ignored.
        switch (pageResult) {
            default:
                return;

            case MetadataFetchTask.PAGE_UNUSABLE:
            case MetadataFetchTask.PAGE_NOT_FETCHED:
                activity.lastBadHtml = uri;
                return;
        }
    }
}
