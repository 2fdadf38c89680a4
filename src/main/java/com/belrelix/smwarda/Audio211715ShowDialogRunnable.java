/*
 * Posted by Audio211715.onListItemClick as the 10 second timeout. It closes progress dialog 3,
 * cancels its own pending post and shows dialog 2 built from the tapped item alone.
 */
package com.belrelix.smwarda;

// Fills in the track info fields without track info and shows dialog 2.
final class Audio211715ShowDialogRunnable implements Runnable {
    final Audio211715 audio;
    final AudioItem item;

    Audio211715ShowDialogRunnable(final Audio211715 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the track info callback, resetInfoDialog runs here before the fields are filled and
        // trackInfoReady is set.
        audio.removeDialog(3);
            // Removing itself also covers a run that happens before removeCallbacks is called
            // elsewhere.
            Audio211715.removeTimeout(audio);
            Audio211715.resetInfoDialog(audio);
            // The item's own title becomes dialog 2's title, so the dialog still has a heading
            // without tags.
            audio.trackTitle = item.title;
            // Artist, album, genre and comment are blanked so the composed lines show empty
            // values.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackComment = "";
            audio.trackDescription = item.description;
            Audio211715.composeInfoText(audio);
            // Set after every field is filled and before dialog 2 is shown.
            audio.trackInfoReady = true;
            audio.showDialog(2);
    }
}
