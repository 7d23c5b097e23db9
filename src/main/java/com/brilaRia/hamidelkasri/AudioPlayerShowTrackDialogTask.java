/*
 * Runs on the main thread when a tag read takes longer than TRACK_INFO_TIMEOUT_MILLIS: it ends the
 * read and shows dialog 2 with the track's own title and description.
 */
package com.brilaRia.hamidelkasri;

/**
 * This is the fallback that shows dialog 2 with only the item's title and description. Parsed
 * fields are blank.
 */
final class AudioPlayerShowTrackDialogTask implements Runnable {
   final AudioPlayerActivity outer;
   final AudioItem item;


   AudioPlayerShowTrackDialogTask(AudioPlayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Discards the progress dialog, so the next request builds a fresh one.
      this.outer.removeDialog(3);
      this.outer.stopTrackInfoRequest();
      // Unlike the track-info callback, this runs before the info fields are filled.
      this.outer.clearTrackInfoCallbacks();
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfo();
      // Set before showDialog(2) so that onCreateDialog builds the dialog the first time;
      // updateTrackInfo above covers a dialog that was built before.
      this.outer.infoDialogRequested = true;
      this.outer.showDialog(2);
   }
}
