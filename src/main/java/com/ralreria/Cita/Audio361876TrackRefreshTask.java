/*
 * Runnable that stops track-info loading and shows dialog 2 for one AudioItem with only its title
 * and description, blanking artist, album, year and trackInfoShoutcast.
 */
package com.ralreria.Cita;

final class Audio361876TrackRefreshTask
	implements Runnable {
  final AudioItem item;
  final Audio361876 outer;
  Audio361876TrackRefreshTask(Audio361876 outer, AudioItem item) { this.outer = outer; this.item = item; }
 
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoLoading();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
  }
}
