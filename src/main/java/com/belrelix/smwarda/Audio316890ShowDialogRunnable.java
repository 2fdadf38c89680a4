package com.belrelix.smwarda;

/**
 * Fallback that shows the same dialog with only title and path. It clears the other fields so
 * values from an earlier item are not shown.
 */
final class Audio316890ShowDialogRunnable implements Runnable {

  final AudioItem item;
  final Audio316890 this$0;

  Audio316890ShowDialogRunnable(Audio316890 audio316890, AudioItem audioitem) {
    this$0 = audio316890 ;
    item = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio316890.removeTimeout(this$0);
    Audio316890.resetInfoDialog(this$0);
    this$0.dialogTitle = item.title;
    this$0.dialogArtist = "";
    this$0.dialogAlbum = "";
    this$0.dialogGenre = "";
    this$0.dialogComment = "";
    this$0.dialogPath = item.file;
    Audio316890.composeInfoText(this$0);
    this$0.dialogPrepared = true;
    this$0.showDialog(2);
  }
}
