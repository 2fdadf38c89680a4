/*
 * Handles a non-null loader result for the tapped item. It closes dialog 3, cancels the timeout,
 * fills the edit fields from the tags and shows a freshly built dialog 2.
 */
package com.belrelix.smwarda;

/**
 * Fills the edit fields from the loaded metadata, then shows dialog 2.
 */
final class Audio173355TrackInfoCallback implements DialogCallback{
	final Audio173355 audio;
	final AudioItem item;
	
	Audio173355TrackInfoCallback(final Audio173355 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo t){
		audio.removeDialog(3);
		Audio173355.removeTimeout(audio);
		
		audio.editFile = item.file;
		
		// Without metadata, title, artist and album become empty strings rather than null.
		if(t != null){
			audio.editTitle = t.title;
			audio.editArtist = t.artist;
			audio.editAlbum = t.album;
		}
		else{
			audio.editTitle = "";
			audio.editArtist = "";
			audio.editAlbum = "";
		}
		// The comment is blank whether or not there are tags.
		audio.editComment = "";
		audio.editDescription = item.description;
		
		Audio173355.composeInfoText(audio);
		audio.editing = true;
		
		// Cleared after composing, so onCreateDialog reads the new editTitle and editText.
		Audio173355.resetInfoDialog(audio);
		
		audio.showDialog(2);
	}
}
