/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo answer, then shows
 * dialog 2 after removing dialog 3 and stopping the request.
 */
package com.brilaRia.hamidelkasri;

final class TrackInfoHandler
  implements TrackInfoCallback
{
  final AudioPlayerActivity owner;
  final AudioItem   item;

  TrackInfoHandler(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    this.owner.infoTitle = item.title;
    // A null answer still shows the dialog, with blank artist, album and genre.
    if (paramTrackInfo != null)
    {
       this.owner.infoArtist = paramTrackInfo.artist;
       this.owner.infoAlbum = paramTrackInfo.album;
       this.owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = item.description;
    this.owner.updateTrackInfo();
    this.owner.infoDialogRequested = true;
    // Callbacks are cleared only after the fields are set, whereas ShowTrackDialogTask clears them
    // before setting its fields.
    this.owner.clearTrackInfoCallbacks();
    this.owner.showDialog(2);
  }
}
