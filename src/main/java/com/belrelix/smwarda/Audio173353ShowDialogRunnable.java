/*
 * Runs as the 10 second timeout posted by a tap. It closes progress dialog 3, removes itself from
 * the handler and drops the cached dialog 2, then fills the fields and shows it.
 */
package com.belrelix.smwarda;

/**
 * Opens the edit dialog with every tag field blank, keeping only the item's file and description.
 */
final class Audio173353ShowDialogRunnable implements Runnable{
	final Audio173353 audio;
	final AudioItem item;
	
	Audio173353ShowDialogRunnable(final Audio173353 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio173353.removeTimeout(audio);
		
		Audio173353.resetInfoDialog(audio);
		audio.editFile = item.file;
		// A blank title means dialog 2 opens without a heading.
		audio.editTitle = "";
		audio.editArtist = "";
		audio.editAlbum = "";
		audio.editComment = "";
		audio.editDescription = item.description;
		
		Audio173353.composeInfoText(audio);
		audio.editing = true;
		audio.showDialog(2);
	}
}
