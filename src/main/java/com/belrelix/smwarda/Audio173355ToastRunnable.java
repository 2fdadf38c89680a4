/*
 * Runs from showResult once the timeout has been cancelled and the loader's result is null, so no
 * dialog 2 follows the toast.
 */
package com.belrelix.smwarda;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class Audio173355ToastRunnable implements Runnable{
	final Audio173355 audio;
	
	Audio173355ToastRunnable(final Audio173355 audio){
		this.audio = audio;
	}
	
	@Override
	public final void run(){
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
