package com.belrelix.smwarda;

final class Audio262819LoadCallback implements ResultLoader.Callback {

    private final Audio262819 owner;
    private final AudioItem item;

    Audio262819LoadCallback(Audio262819 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(Result result) {
        Audio262819.showResult(owner, item, result);
    }

    @Override
    public final void onError(String url, int type) {
        // only these two failure codes are remembered
        switch(type) {
            // Any other type leaves owner.errorUrl at whatever value it held before.
            case -3:
                owner.errorUrl = url;
                break;

            case -1:
                owner.errorUrl = url;
                break;
        }
    }
}
