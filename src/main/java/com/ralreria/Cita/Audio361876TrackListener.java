/*
 * Receives metadata-fetch callbacks for one AudioItem: finished track data goes to the activity's
 * handleTrackData, and some page results store the stream's uri in the activity's lastBadHtml
 * field.
 */
package com.ralreria.Cita;

final class Audio361876TrackListener
	implements MetadataFetchTask.LoadCallback {
  final AudioItem item;
  final Audio361876 outer;
  Audio361876TrackListener(Audio361876 outer, AudioItem item) { this.outer = outer; this.item = item; }
  
  @Override
  public final void onTrackDataReady(LoadResult result) {
    outer.handleTrackData(item, result); }
  
  @Override
  public final void onPathResult(String uri, int pageResult) {
    // Only PAGE_UNUSABLE and PAGE_NOT_FETCHED keep the stream's uri. All other results are ignored.
    if (pageResult != MetadataFetchTask.PAGE_UNUSABLE && pageResult != MetadataFetchTask.PAGE_NOT_FETCHED) {
      return;
    }
    outer.lastBadHtml = uri;
  }
}
