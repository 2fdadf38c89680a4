/*
 * Copies a loaded track's tags into an Audio211715's track fields, builds the info text and shows
 * dialog 2, after dismissing dialog 3 and cancelling the pending timeout.
 */
package com.belrelix.smwarda;

// Fills in the track info fields from the received track info and shows dialog 2.
final class Audio211715TrackInfoCallback implements DialogCallback {
    final Audio211715 audio;
    final AudioItem item;

    Audio211715TrackInfoCallback(final Audio211715 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio211715.removeTimeout(audio);
        audio.trackTitle = item.title;
        // A null result blanks artist, album and genre, so tags of a track picked earlier never
        // stay in the text.
        if (result != null) {
            audio.trackArtist = result.artist;
            audio.trackAlbum = result.album;
            audio.trackGenre = result.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // No tag source fills the comment here, so it is always empty.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio211715.composeInfoText(audio);
        // Set only after every field is filled and before dialog 2 is shown.
        audio.trackInfoReady = true;
        Audio211715.resetInfoDialog(audio);
        audio.showDialog(2);
    }

}
