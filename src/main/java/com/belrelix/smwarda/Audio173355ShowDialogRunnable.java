/*
 * Runs as the 10 second timeout posted by a tap. It closes dialog 3, removes itself from the
 * handler and clears the cached dialog 2 before filling the fields and showing it.
 */
package com.belrelix.smwarda;

/**
 * Opens the edit dialog with every tag field blank, keeping only the item's file and description.
 */
final class Audio173355ShowDialogRunnable implements Runnable{
	final Audio173355 audio;
	final AudioItem item;
	
	Audio173355ShowDialogRunnable(final Audio173355 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio173355.removeTimeout(audio);
		
		Audio173355.resetInfoDialog(audio);
		audio.editFile = item.file;
		// A blank title means dialog 2 opens without a heading.
		audio.editTitle = "";
		audio.editArtist = "";
		audio.editAlbum = "";
		audio.editComment = "";
		audio.editDescription = item.description;
		
		Audio173355.composeInfoText(audio);
		audio.editing = true;
		audio.showDialog(2);
	}
}
