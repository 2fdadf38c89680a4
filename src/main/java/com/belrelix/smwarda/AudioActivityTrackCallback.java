/*
 * Takes track info for one item, removes dialog 3 and the timeout, fills the info fields from the
 * item and the track info, and shows dialog 2.
 */
package com.belrelix.smwarda;

final class AudioActivityTrackCallback implements DialogCallback {
	final Audio173357 audio;
	final AudioItem item;

	AudioActivityTrackCallback(Audio173357 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio173357.removeTimeout(audio);
		audio.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre blank.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio173357.composeInfoText(audio);
		audio.infoDialogRequested = true;
		// Here the info dialog is reset after the text is composed, while the refresh task resets
		// it before.
		Audio173357.resetInfoDialog(audio);
		audio.showDialog(2);
	}
}
