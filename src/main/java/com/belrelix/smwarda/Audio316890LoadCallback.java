package com.belrelix.smwarda;

/**
 * Result callback bound to one item; results are passed to the outer instance.
 */
final class Audio316890LoadCallback implements ResultLoader.Callback {

  final AudioItem item;
  final Audio316890 this$0;

  Audio316890LoadCallback(Audio316890 audio316890, AudioItem audioitem) {
    this$0 = audio316890 ;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 record the message; all other codes are ignored.
    if(i == -3 || i == -1)
      this$0.lastErrorMessage = s;
  }

  @Override
  public final void onResult(Result result) {
    Audio316890.showResult(this$0, item, result);
  }
}
