package com.ralreria.Cita;

/**
 * Fills the activity's track info fields from the result, using empty strings when no info came
 * back, then replaces the progress dialog (3) with the info dialog (2).
 */
final class Audio361874TrackInfoCallback implements InfoCallback {

    final Audio361874 activity;
    final AudioItem item;

    Audio361874TrackInfoCallback(Audio361874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description only.
        if(result != null)
        {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
