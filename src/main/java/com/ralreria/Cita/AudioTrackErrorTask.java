package com.ralreria.Cita;

import android.widget.Toast;

final class AudioTrackErrorTask implements Runnable {
	final Audio361869 audio;
	AudioTrackErrorTask(Audio361869 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
