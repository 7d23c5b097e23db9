/*
 * Relays an ExpandRequest answer to AudioPlayerActivity: a result goes to handleExpandResult with
 * the expanded item, and an empty or read error stores its message in lastErrorMessage.
 */
package com.brilaRia.hamidelkasri;

final class AudioPlayerExpandResultCallback implements ExpandRequest.ResultCallback {
   final AudioPlayerActivity outer;
   final AudioItem item;


   AudioPlayerExpandResultCallback(AudioPlayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ExpandResult result) {
      // The expansion result is forwarded to the activity together with the item that was
      // expanded.
      this.outer.handleExpandResult(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message; other codes are ignored.
      if(code == ExpandRequest.ERROR_EMPTY || code == ExpandRequest.ERROR_READ) {
         // expandTrack shows a toast right after this returns, but only when a message was stored
         // here.
         this.outer.lastErrorMessage = message;
      }

   }
}
