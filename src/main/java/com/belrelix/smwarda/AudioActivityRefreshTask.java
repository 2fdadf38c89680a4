/*
 * Runnable that removes dialog 3 and the timeout, then fills the info fields from the item alone
 * with blank artist, album, genre and comment, and shows dialog 2.
 */
package com.belrelix.smwarda;

final class AudioActivityRefreshTask implements Runnable {
	final Audio173357 audio;
	final AudioItem item;

	AudioActivityRefreshTask(Audio173357 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio173357.removeTimeout(audio);
		Audio173357.resetInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio173357.composeInfoText(audio);
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
