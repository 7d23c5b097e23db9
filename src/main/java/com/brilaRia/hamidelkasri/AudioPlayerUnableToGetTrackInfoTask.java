/*
 * Ends a failed tag read on the main thread: it removes the progress dialog and shows a long toast
 * instead of dialog 2.
 */
package com.brilaRia.hamidelkasri;

import android.widget.Toast;

final class AudioPlayerUnableToGetTrackInfoTask implements Runnable {
   final AudioPlayerActivity outer;


   AudioPlayerUnableToGetTrackInfoTask(AudioPlayerActivity activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
