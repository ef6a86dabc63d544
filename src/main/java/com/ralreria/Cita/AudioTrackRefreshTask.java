package com.ralreria.Cita;

final class AudioTrackRefreshTask implements Runnable {
	AudioTrackRefreshTask(Audio361869 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	final Audio361869 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio361869.stopTrackInfoLoading(audio);
		// The dialog is prepared before the fields are set here, unlike the info callback.
		Audio361869.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio361869.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
