/*
 * Shows the track-info dialog for one AudioItem without fetching details: after removing dialog 3
 * and stopping any pending request, it fills the title and description from the item and blanks
 * the other fields.
 */
package com.brilaRia.hamidelkasri;

final class ShowTrackDialogTask
  implements Runnable
{
  final AudioPlayerActivity owner;
  final AudioItem   item;

  ShowTrackDialogTask(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayerActivity;
    this.item = paramAudioItem;
  }


  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    // The pending request's timeout and answer are dropped before the new track fields are set.
    this.owner.clearTrackInfoCallbacks();
    this.owner.infoTitle = item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = item.description;
    this.owner.updateTrackInfo();
    // The flag is set before showDialog(2), so it is already true by the time the dialog is shown.
    this.owner.infoDialogRequested = true;
    this.owner.showDialog(2);
  }

}
