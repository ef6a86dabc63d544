/*
 * Callback that receives loaded track info for one AudioItem and shows it in dialog 2 of the
 * Audio361876 activity. Dialog 3 is removed and loading stopped first; title and description
 * always come from the item, while artist, album and year come from the result.
 */
package com.ralreria.Cita;

final class Audio361876TrackInfoCallback
	implements InfoCallback {
  final AudioItem item;
  final Audio361876 outer;
  Audio361876TrackInfoCallback(Audio361876 outer, AudioItem item) { this.outer = outer; this.item = item; }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo result) {
    outer.removeDialog(3);
    outer.stopTrackInfoLoading();
    if (result != null) {
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      // The dialog is prepared after the fields are set, then dialog 2 shows them.
      outer.prepareTrackInfoDialog();
      outer.showDialog(2);
      return;
    }
    // A null result still opens the dialog, with artist, album and year blank and only the item's
    // title and description filled.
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
