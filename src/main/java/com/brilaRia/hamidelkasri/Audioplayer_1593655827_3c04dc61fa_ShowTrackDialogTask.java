/*
 * Shows dialog 2 with only an item's title and description and blanks the parsed fields, taking
 * the same steps as AudioPlayerShowTrackDialogTask. Before that, it removes the progress dialog
 * and ends the running tag read and its callbacks, so no later answer overwrites the fields.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa_ShowTrackDialogTask
  implements Runnable
{

  Audioplayer_1593655827_3c04dc61fa_ShowTrackDialogTask(AudioPlayerActivity playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Same result as the null track info case in the TrackInfoHandler, except that clearTrackInfoCallbacks() runs here before the
    // fields are set.
    this$0.removeDialog(3);
    this$0.stopTrackInfoRequest();
    this$0.clearTrackInfoCallbacks();
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    this$0.updateTrackInfo();
    // Set before showDialog(2), because onCreateDialog builds dialog 2 only while this is true.
    this$0.infoDialogRequested = true;
    this$0.showDialog(2);
  }

  final AudioPlayerActivity this$0;
  final AudioItem item;
}
