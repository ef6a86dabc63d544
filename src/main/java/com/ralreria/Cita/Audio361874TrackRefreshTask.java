package com.ralreria.Cita;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank, when the asset file cannot be opened.
 */
final class Audio361874TrackRefreshTask implements Runnable {

    final Audio361874 activity;
    final AudioItem item;

    Audio361874TrackRefreshTask(Audio361874 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
