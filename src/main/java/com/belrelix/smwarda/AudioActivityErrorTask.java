/*
 * Runnable that removes dialog 3 from the given Audio173357 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrelix.smwarda;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable {
	final Audio173357 audio;

	AudioActivityErrorTask(Audio173357 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
