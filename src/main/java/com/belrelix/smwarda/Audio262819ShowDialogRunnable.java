/*
 * A Runnable that shows dialog 2 for an AudioItem when only its file and title are known. It first
 * removes dialog 3 and the timeout, and empties the artist, album, genre and comment fields.
 */
package com.belrelix.smwarda;

final class Audio262819ShowDialogRunnable implements Runnable {

    private final Audio262819 owner;
    private final AudioItem item;

    Audio262819ShowDialogRunnable(Audio262819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio262819.removeTimeout(owner);
        Audio262819.resetInfoDialog(owner);
        owner.trackUrl = item.file;
        owner.trackArtist    = "";
        owner.trackAlbum = "";
        owner.trackGenre      = "";
        owner.trackComment = "";
        owner.trackTitle = item.title;
        // Every track field is set before composeInfoText is called, so none keeps a value from an
        // earlier track.
        Audio262819.composeInfoText(owner);
        // indicate that the audio player dialog should be showing
        owner.showingPlayer = true;
        // and show this dialog
        owner.showDialog(2);
    }
}
