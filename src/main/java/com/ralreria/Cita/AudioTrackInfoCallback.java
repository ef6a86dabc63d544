/*
 * Fills the Audio361869 screen's track-info fields when info arrives and shows the info dialog.
 * The title and description always come from the AudioItem; a null result blanks artist, album and
 * year, and the shoutcast field is always cleared.
 */
package com.ralreria.Cita;

final class AudioTrackInfoCallback implements InfoCallback {
	final Audio361869 audio;
	final AudioItem item;
	AudioTrackInfoCallback(Audio361869 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// The progress dialog is dismissed first so the info dialog never shows on top of it.
		audio.removeDialog(Audio361869.DIALOG_GETTING_TRACK_INFO);
		Audio361869.stopTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio361869.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio361869.prepareTrackInfoDialog(audio);
		audio.showDialog(Audio361869.DIALOG_TRACK_INFO);
	}
}
