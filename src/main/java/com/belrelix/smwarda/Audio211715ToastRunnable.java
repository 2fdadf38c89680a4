/*
 * Called from Audio211715.showResult when the loader's result is null, after showResult has
 * cancelled the timeout, so the timeout's dialog 2 does not follow.
 */
package com.belrelix.smwarda;

import android.widget.Toast;

// Closes dialog 3 and tells the user that no track info could be obtained.
final class Audio211715ToastRunnable implements Runnable {
    final Audio211715 audio;

    Audio211715ToastRunnable(final Audio211715 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No fields are filled, trackInfoReady is left unchanged and
        // dialog 2 is not shown.
        audio.removeDialog(3);
        // The message comes from a string resource, so it follows the app's locale.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
