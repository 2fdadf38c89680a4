/*
 * Called by showResult with the loaded tags; it dismisses dialog 3, cancels the timeout, fills the
 * activity's dialog fields, builds the text and shows a fresh dialog 2.
 */
package com.belrelix.smwarda;

/**
 * Fills the dialog fields from loaded track info. A null trackinfo gives empty artist, album and
 * genre, so values from an earlier item never carry over.
 */
final class Audio316890TrackInfoCallback implements DialogCallback {

  final AudioItem item;
  final Audio316890 audio;

  Audio316890TrackInfoCallback(Audio316890 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    audio.removeDialog(3);
    // Removing the timeout here keeps the fallback runnable from replacing this dialog with an
    // untagged one.
    Audio316890.removeTimeout(audio);
    audio.dialogTitle = item.title;
    if(trackinfo != null)
    {
      audio.dialogArtist = trackinfo.artist;
      audio.dialogAlbum = trackinfo.album;
      audio.dialogGenre = trackinfo.genre;
    } else
    {
      audio.dialogArtist = "";
      audio.dialogAlbum = "";
      audio.dialogGenre = "";
    }
    // The comment is always left empty, and the path is the item's file rather than a tag.
    audio.dialogComment = "";
    audio.dialogPath = item.file;
    Audio316890.composeInfoText(audio);
    // Marked prepared only after every dialog field is set, just before showing it.
    audio.dialogPrepared = true;
    Audio316890.resetInfoDialog(audio);
    audio.showDialog(2);
  }
}
