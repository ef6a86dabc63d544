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
	public final void onPathResult(String uri, int pageResult) {
		switch(pageResult) {
			// Only PAGE_UNUSABLE and PAGE_NOT_FETCHED keep the page's url; every other result drops
			// it and leaves lastBadHtml unchanged.
			case MetadataFetchTask.PAGE_UNUSABLE:
			case MetadataFetchTask.PAGE_NOT_FETCHED:
				audio.lastBadHtml = uri;
				return;
			default:
				return;
		}	
	}
}
