/*
 * A new instance is made for each tap together with the tapped item, so showResult receives the
 * item whose tags were requested. A null result also goes there, and showResult answers it with
 * the toast.
 */
package com.belrelix.smwarda;

// Forwards the request's result to Audio211715 and keeps the url of error types -3 and -1.
final class Audio211715LoadCallback implements ResultLoader.Callback {
    final Audio211715 audio;
    final AudioItem item;

    Audio211715LoadCallback(final Audio211715 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(Result result) {
        // Delegates all result handling to Audio211715.
        Audio211715.showResult(audio, item, result);
    }

    @Override
    public final void onError(String url, int type) {
        // Other types leave errorUrl as it was, so it holds the last url reported with -3 or -1.
        if (type == -3 || type == -1) {
            // The url stays on the activity after the callback returns.
            audio.errorUrl = url;
        }
    }

}
