/*
 * Runs when the timeout posted on a click expires: it dismisses dialog 3, drops its own pending
 * post and rebuilds dialog 2 from the item alone.
 */
package com.belrelix.smwarda;

/**
 * Fallback that shows the same dialog with only title and path. It clears the other fields so
 * values from an earlier item are not shown.
 */
final class Audio316890ShowDialogRunnable implements Runnable {

  final AudioItem item;
  final Audio316890 audio;

  Audio316890ShowDialogRunnable(Audio316890 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio316890.removeTimeout(audio);
    // Reset before the fields change, so the next onCreateDialog uses this item's title and text.
    Audio316890.resetInfoDialog(audio);
    audio.dialogTitle = item.title;
    audio.dialogArtist = "";
    audio.dialogAlbum = "";
    audio.dialogGenre = "";
    audio.dialogComment = "";
    // The item's file stands in for the path, as in the tagged case.
    audio.dialogPath = item.file;
    Audio316890.composeInfoText(audio);
    audio.dialogPrepared = true;
    audio.showDialog(2);
  }
}
