/*
 * Handles a track-info result for an AudioItem. It removes dialog 3 and the timeout, takes the
 * file and title from the item and the artist, album and genre from the TrackInfo, then shows
 * dialog 2.
 */
package com.belrelix.smwarda;

final class Audio262819TrackInfoCallback implements DialogCallback {

    private final Audio262819 owner;
    private final AudioItem item;

    Audio262819TrackInfoCallback(Audio262819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio262819.removeTimeout(owner);
        owner.trackUrl = item.file;

        // A null trackInfo gives empty artist, album and genre strings, so values from an earlier
        // track are never shown.
        if(null != trackInfo) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist    = "";
            owner.trackAlbum = "";
            owner.trackGenre      = "";
        }

        owner.trackComment = "";
        owner.trackTitle = item.title;

        Audio262819.composeInfoText(owner);

        // indicate that the audio player dialog should be showing
        owner.showingPlayer = true;

        Audio262819.resetInfoDialog(owner);
        // and show this dialog
        owner.showDialog(2);
    }
}
