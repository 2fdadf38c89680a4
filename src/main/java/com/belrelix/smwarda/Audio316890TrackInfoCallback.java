package com.belrelix.smwarda;

/**
 * Fills the dialog fields from loaded track info. A null trackinfo gives empty artist, album and
 * genre, so values from an earlier item never carry over.
 */
final class Audio316890TrackInfoCallback implements DialogCallback {

  final AudioItem item;
  final Audio316890 this$0;

  Audio316890TrackInfoCallback(Audio316890 audio316890, AudioItem audioitem) {
    this$0 = audio316890 ;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    Audio316890.removeTimeout(this$0);
    this$0.dialogTitle = item.title;
    if(trackinfo != null)
    {
      this$0.dialogArtist = trackinfo.artist;
      this$0.dialogAlbum = trackinfo.album;
      this$0.dialogGenre = trackinfo.genre;
    } else
    {
      this$0.dialogArtist = "";
      this$0.dialogAlbum = "";
      this$0.dialogGenre = "";
    }
    this$0.dialogComment = "";
    this$0.dialogPath = item.file;
    Audio316890.composeInfoText(this$0);
    // Marked prepared only after every dialog field is set, just before showing it.
    this$0.dialogPrepared = true;
    Audio316890.resetInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
