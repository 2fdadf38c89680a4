/*
 * When run, removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.belrelix.smwarda;

import android.widget.Toast;

final class Audio262819ToastRunnable implements Runnable {

    private final Audio262819 owner;

    Audio262819ToastRunnable(Audio262819 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
