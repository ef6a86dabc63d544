/*
 * Calls prepareTrackInfoDialog before filling the fields, whereas Audio361872TrackInfoCallback
 * fills them first; in both, updateTrackInfoViews runs before showDialog.
 */
package com.ralreria.Cita;

/**
 * Opens the track info dialog with only the title and description when the asset file cannot be
 * opened.
 */
final class Audio361872TrackRefreshTask implements Runnable {
    final Audio361872 activity;
    final AudioItem item;

    Audio361872TrackRefreshTask(Audio361872 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio361872.PROGRESS_DIALOG_ID);
        Audio361872.stopTrackInfoLoading(activity);
        Audio361872.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null are used for artist, album, year and shoutcast, the same
        // as the null-result case in Audio361872TrackInfoCallback.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio361872.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio361872.CUSTOM_DIALOG_ID);
    }
}
