package com.ralreria.Cita;

/**
 * Passes fetched metadata to the activity for display; on errors it only records the stream's
 * uri.
 */
final class Audio361874TrackListener implements MetadataFetchTask.LoadCallback {

    final Audio361874 activity;
    final AudioItem item;


    Audio361874TrackListener(Audio361874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDataReady(LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onPathResult(String uri, int pageResult)
    {
        // Only PAGE_UNUSABLE and PAGE_NOT_FETCHED keep the uri in lastBadHtml; all other codes are
        // ignored.
        if(pageResult != MetadataFetchTask.PAGE_UNUSABLE && pageResult != MetadataFetchTask.PAGE_NOT_FETCHED)
        {
            return;
        } else
        {
            activity.lastBadHtml = uri;
            return;
        }
    }
}
