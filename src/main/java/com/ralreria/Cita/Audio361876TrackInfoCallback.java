package com.ralreria.Cita;

final class Audio361876TrackInfoCallback
	implements InfoCallback {
  final AudioItem item;
  final Audio361876 outer;
  Audio361876TrackInfoCallback(Audio361876 paramAudio361876, AudioItem paramAudioItem) { outer = paramAudio361876; item=paramAudioItem; }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
    // Closes dialog 3 before showing the info dialog 2.
    outer.removeDialog(3);
    outer.stopTrackInfoLoading();
    // With track info, the artist, album and year come from it. Without it, they are blanked, but
    // the title and description always come from the item.
    if (paramTrackInfo != null) {
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      // The dialog is prepared after the fields are set, then dialog 2 shows them.
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
      return;
    }
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
