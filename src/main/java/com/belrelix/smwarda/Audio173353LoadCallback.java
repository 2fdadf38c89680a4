/*
 * Receives ResultLoader's outcome for one tapped item. A result, possibly null, is passed with
 * that item to Audio173353.showResult. An error only records the url on the activity.
 */
package com.belrelix.smwarda;

/**
 * Error codes -3 and -1 keep the track's url on the activity; all other codes are dropped.
 */
final class Audio173353LoadCallback implements ResultLoader.Callback{
	final Audio173353 audio;
	final AudioItem item;
	
	Audio173353LoadCallback(final Audio173353 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(Result res){
		Audio173353.showResult(audio, item, res);
	}
	
	@Override
	public final void onError(String url, int type){
		switch(type){
			case -3:
			case -1:
				audio.errorUrl = url;
				break;
			default:
				break;
		}
	}
}
