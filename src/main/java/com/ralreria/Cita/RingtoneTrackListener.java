package com.ralreria.Cita;

final class RingtoneTrackListener implements MetadataFetchTask.LoadCallback {
	final Audio361871 audio;
	final AudioItem item;
	RingtoneTrackListener(Audio361871 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDataReady(LoadResult result) {
		Audio361871.handleTrackData(audio, item, result);
	}
	
	@Override
	public final void onPathResult(String html, int requestCode) {
		// Only request codes -3 and -1 keep the HTML; every other code drops it and leaves
		// lastBadHtml unchanged.
		switch(requestCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				return;
			default:
				return;
		}	
	}
}
