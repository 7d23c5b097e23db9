package com.brilaRia.hamidelkasri;

/**
 * Fills the owner's track fields from looked-up info plus the item's title and description.
 */
final class TrackInfoHandler
  implements TrackInfoCallback
{
  final Audioplayer_1593655828_e877479042 owner;
  final AudioItem   item;

  TrackInfoHandler(Audioplayer_1593655828_e877479042 paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.closeTrackDialogIfShowing();
    this.owner.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
       this.owner.trackArtist = paramTrackInfo.artist;
       this.owner.trackAlbum = paramTrackInfo.album;
       this.owner.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }
    this.owner.trackComment = "";
    this.owner.trackDescription = item.description;
    this.owner.loadPlaylistArtBitmap();
    this.owner.trackInfoShown = true;
    this.owner.saveTrackDialogPrefs();
    // Shown last so the dialog reads the fields set above.
    this.owner.showDialog(2);
  }
}
