/*
 * Fills the owning activity's track-info fields for one item and then opens dialog 2. Artist,
 * album and genre come from the tags read for the item, while the title and description always
 * come from the item itself and the comment is always cleared. The request is stopped and its
 * callbacks cleared on the way.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa_TrackInfoHandler
  implements TrackInfoCallback
{

  Audioplayer_1593655827_3c04dc61fa_TrackInfoHandler(AudioPlayerActivity playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before the info fields are filled.
    this$0.removeDialog(3);
    this$0.stopTrackInfoRequest();
    this$0.infoTitle = item.title;
    // With null track info, artist, album and genre become empty strings rather than null.
    if(trackinfo != null)
    {
      // TrackInfo turns null tags into empty strings, so on both branches these three fields end
      // up non-null.
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoGenre = trackinfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    this$0.updateTrackInfo();
    // infoDialogRequested is set before showDialog(2), so the dialog finds the fields filled.
    this$0.infoDialogRequested = true;
    // Callbacks are cleared only after the fields are filled and the flag is raised, right before
    // the dialog is shown.
    this$0.clearTrackInfoCallbacks();
    this$0.showDialog(2);
  }

  final AudioPlayerActivity this$0;
  final AudioItem item;
}
