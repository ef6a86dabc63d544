package com.ralreria.Cita;

/**
 * Fills the track editor from the fetched info and opens dialog 2, replacing dialog 3.
 */
final class Audio361872TrackInfoCallback implements InfoCallback {
    final Audio361872 activity;
    final AudioItem item;

    Audio361872TrackInfoCallback(Audio361872 audio361872, AudioItem audiosrc) {
        activity = audio361872;
        item = audiosrc;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio361872.stopTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the editor, with empty artist, album and year.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio361872.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio361872.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
