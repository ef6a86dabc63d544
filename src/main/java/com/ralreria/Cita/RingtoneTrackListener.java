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
	public final void onPathResult(String uri, int pageResult) {
		// Only PAGE_UNUSABLE and PAGE_NOT_FETCHED keep the stream's url; every other result
		// leaves lastBadHtml unchanged.
		switch(pageResult) {
			case MetadataFetchTask.PAGE_UNUSABLE:
			case MetadataFetchTask.PAGE_NOT_FETCHED:
				audio.lastBadHtml = uri;
				return;
			default:
				return;
		}	
	}
}
