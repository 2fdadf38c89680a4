/*
 * Error path of showResult: called right after removeTimeout, it dismisses the progress dialog and
 * shows a long toast.
 */
package com.belrelix.smwarda;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio316890ToastRunnable implements Runnable {

  final Audio316890 audio;

  Audio316890ToastRunnable(Audio316890 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
