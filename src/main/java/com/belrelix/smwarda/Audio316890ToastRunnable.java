package com.belrelix.smwarda;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio316890ToastRunnable implements Runnable {

  final Audio316890 this$0;

  Audio316890ToastRunnable(Audio316890 audio316890) {
    this$0 = audio316890 ;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
