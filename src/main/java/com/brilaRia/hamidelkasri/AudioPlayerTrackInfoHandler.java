/*
 * Receives, on the main thread, the parsed tags of a read that answered in time, and shows them in
 * dialog 2. It fills the activity's info fields from the result and the item. It then ends the
 * request so the pending timeout cannot also show dialog 2, and finally shows the dialog.
 */
package com.brilaRia.hamidelkasri;

final class AudioPlayerTrackInfoHandler implements TrackInfoCallback {
   final AudioPlayerActivity outer;
   final AudioItem item;


   AudioPlayerTrackInfoHandler(AudioPlayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo parsedTrackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      // The read has already finished, so this only clears the stored future.
      this.outer.stopTrackInfoRequest();
      this.outer.infoTitle = this.item.title;
      // A null result leaves artist, album and genre blank instead of keeping earlier values.
      if(parsedTrackInfo != null) {
         this.outer.infoArtist = parsedTrackInfo.artist;
         this.outer.infoAlbum = parsedTrackInfo.album;
         this.outer.infoGenre = parsedTrackInfo.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      // The comment is always cleared.
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      this.outer.updateTrackInfo();
      // The flag is set before showDialog(2).
      this.outer.infoDialogRequested = true;
      // Removing the timeout here keeps AudioPlayerShowTrackDialogTask from overwriting these
      // fields once TRACK_INFO_TIMEOUT_MILLIS has passed.
      this.outer.clearTrackInfoCallbacks();
      this.outer.showDialog(2);
   }
}
