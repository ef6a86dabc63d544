package com.ralreria.Cita;

final class AudioTrackListener implements MetadataFetchTask.LoadCallback {
	final Audio361869 audio;
	final AudioItem item;
	AudioTrackListener(Audio361869 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDataReady(LoadResult result) {
		Audio361869.handleTrackData(audio, item, result);
	}
	
	@Override
	public final void onPathResult(String html, int requestCode) {
		switch(requestCode) {
			// Only request codes -3 and -1 keep the page's url; every other code drops it and leaves
			// lastBadHtml unchanged.
			case -3:
			case -1:
				audio.lastBadHtml = html;
				return;
			default:
				return;
		}	
	}
}
