package com.brilaRia.hamidelkasri;

/**
 * Shows dialog 2 for an item without looked-up info: only title and description come from the
 * item, and all other fields are blanked.
 */
final class ShowTrackDialogTask
  implements Runnable
{
  final Audioplayer_1593655828_e877479042 owner;
  final AudioItem   item;

  ShowTrackDialogTask(Audioplayer_1593655828_e877479042 paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }


  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.closeTrackDialogIfShowing();
    // Prefs are saved here before the new track fields are set.
    this.owner.saveTrackDialogPrefs();
    this.owner.trackTitle = item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = item.description;
    this.owner.loadPlaylistArtBitmap();
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }

}
