package com.ralreria.Cita;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Audio361874TrackRefreshTask implements Runnable {

    final Audio361874 activity;
    final AudioItem item;

    Audio361874TrackRefreshTask(Audio361874 audio361874, AudioItem audioitem)
    {
        activity = audio361874;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.hideTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
