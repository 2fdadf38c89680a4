package com.belrelix.smwarda;

/**
 * Error codes -3 and -1 keep the status text on the activity; all other codes are dropped.
 */
final class Audio173355LoadCallback implements ResultLoader.Callback{
	final Audio173355 audio;
	final AudioItem item;
	
	Audio173355LoadCallback(final Audio173355 audio, final AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(Result res){
		Audio173355.showResult(audio, item, res);
	}
	
	@Override
	public final void onError(String status, int errno){
		switch(errno){
			case -3:
			case -1:
				audio.trackErrorMessage = status;
				break;
			default:
				break;
		}
	}
}
