package com.ralreria.Cita;

/**
 * Fills the track info dialog from the fetched tags and opens it in place of the progress dialog.
 */
final class Audio361872TrackInfoCallback implements InfoCallback {
    final Audio361872 activity;
    final AudioItem item;

    Audio361872TrackInfoCallback(Audio361872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        activity.removeDialog(Audio361872.PROGRESS_DIALOG_ID);
        Audio361872.stopTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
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
        activity.showDialog(Audio361872.CUSTOM_DIALOG_ID);
    }
}
