package com.ralreria.Cita;

/**
 * Passes fetched metadata to the activity for display; on errors it only records the returned
 * text.
 */
final class Audio361874TrackListener implements MetadataFetchTask.LoadCallback {

    final Audio361874 activity;
    final AudioItem item;


    Audio361874TrackListener(Audio361874 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackDataReady(LoadResult loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onPathResult(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; all other codes are ignored.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            activity.lastBadHtml = s;
            return;
        }
    }
}
