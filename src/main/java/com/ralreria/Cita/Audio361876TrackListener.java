package com.ralreria.Cita;

/**
 * Callback for a metadata fetch about one item. Results are forwarded to the outer activity.
 */
final class Audio361876TrackListener
	implements MetadataFetchTask.LoadCallback {
  final AudioItem item;
  final Audio361876 outer;
  Audio361876TrackListener(Audio361876 paramAudio361876, AudioItem paramAudioItem) { outer = paramAudio361876; item=paramAudioItem; }
  
  @Override
  public final void onTrackDataReady(LoadResult paramLoadResult) {
    outer.handleTrackData(item, paramLoadResult); }
  
  @Override
  public final void onPathResult(String paramString, int paramInt) {
    // Only error codes -3 and -1 store the returned text. All other codes are ignored.
    if (paramInt != -3 && paramInt != -1) {
      return;
    }
    outer.lastBadHtml = paramString;
  }
}
