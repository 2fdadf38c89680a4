/*
 * Handles a non-null loader result for the tapped item. It closes dialog 3, cancels the timeout,
 * fills the edit fields from the tags and shows a freshly built dialog 2.
 */
package com.belrelix.smwarda;

/**
 * Fills the edit fields from the loaded metadata, then shows dialog 2.
 */
final class Audio173353TrackInfoCallback implements DialogCallback{
	final Audio173353 audio;
	final AudioItem item;
	
	Audio173353TrackInfoCallback(final Audio173353 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo){
		audio.removeDialog(3);
		Audio173353.removeTimeout(audio);
		
		audio.editFile = item.file;
		
		// Without metadata, title, artist and album become empty strings rather than null.
		if(trackinfo != null){
			audio.editTitle = trackinfo.title;
			audio.editArtist = trackinfo.artist;
			audio.editAlbum = trackinfo.album;
		}
		else{
			audio.editTitle = "";
			audio.editArtist = "";
			audio.editAlbum = "";
		}
		// The comment is blank whether or not there are tags.
		audio.editComment = "";
		audio.editDescription = item.description;
		
		Audio173353.composeInfoText(audio);
		audio.editing = true;
		
		// Dropped after the text is composed, so onCreateDialog builds the dialog from the new
		// editTitle and editText.
		Audio173353.resetInfoDialog(audio);
		
		audio.showDialog(2);
	}
}
