/*
 * Shows dialog 2 for an item with only its title and description, with artist, album, year and
 * shoutcast blank, after removing dialog 3 and stopping the info loading.
 */
package com.ralreria.Cita;

final class RingtoneTrackRefreshTask implements Runnable {
	final Audio361871 audio;
	final AudioItem item;
	RingtoneTrackRefreshTask(Audio361871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio361871.stopTrackInfoLoading(audio);
		Audio361871.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio361871.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
