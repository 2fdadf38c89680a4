/*
 * Carries one clicked item's tag load through ResultLoader: results go to Audio316890.showResult
 * with the item, and some errors record their url on the activity.
 */
package com.belrelix.smwarda;

/**
 * Result callback bound to one item; results are passed to the outer instance.
 */
final class Audio316890LoadCallback implements ResultLoader.Callback {

  final AudioItem item;
  final Audio316890 audio;

  Audio316890LoadCallback(Audio316890 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int type) {
    // Only error codes -3 and -1 record the url; all other codes are ignored.
    if(type == -3 || type == -1)
      audio.errorUrl = url;
  }

  @Override
  public final void onResult(Result result) {
    // A null result also goes to showResult, which then shows the toast.
    Audio316890.showResult(audio, item, result);
  }
}
