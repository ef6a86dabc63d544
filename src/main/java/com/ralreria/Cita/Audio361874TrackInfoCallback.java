package com.ralreria.Cita;

/**
 * Fills the activity's track info fields from the result, using empty strings when no info came
 * back, then replaces dialog 3 with dialog 2.
 */
final class Audio361874TrackInfoCallback implements InfoCallback {

    final Audio361874 activity;
    final AudioItem item;

    Audio361874TrackInfoCallback(Audio361874 audio361874, AudioItem audioitem)
    {
        activity = audio361874;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description only.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.hideTrackInfo();
        activity.showDialog(2);
    }
}
