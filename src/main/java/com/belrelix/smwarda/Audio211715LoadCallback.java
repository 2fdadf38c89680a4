package com.belrelix.smwarda;

// Forwards the request's result to Audio211715 and keeps the message of statuses -3 and -1.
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
    public final void onError(String method, int status) {
        // Other statuses leave lastMessage as it was, so it holds the last method reported with -3
        // or -1.
        if (status == -3 || status == -1) {
            audio.lastMessage = method;
        }
    }

}
