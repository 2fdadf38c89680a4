/*
 * Forwards a ResultLoader result for one item to Audio173357.showResult, and for error codes -3 or
 * -1 records the failing URL in errorUrl.
 */
package com.belrelix.smwarda;

final class AudioActivityLoadListener implements ResultLoader.Callback {
	final Audio173357 audio;
	final AudioItem item;

	AudioActivityLoadListener(Audio173357 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final Result result) {
		Audio173357.showResult(audio, item, result);
	}

	@Override
	public final void onError(final String url, final int exceptionType) {
		// Any other error code is ignored.
		switch (exceptionType) {
		case -3:
		case -1:
			audio.errorUrl = url;
			break;
		}
	}
}
