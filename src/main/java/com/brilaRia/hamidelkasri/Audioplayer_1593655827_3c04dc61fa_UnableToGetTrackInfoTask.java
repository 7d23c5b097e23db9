/*
 * Runnable for a track whose tags could not be read. It closes dialog 3 on the owning activity and
 * reports the failure with a toast.
 */
package com.brilaRia.hamidelkasri;

import android.widget.Toast;

final class Audioplayer_1593655827_3c04dc61fa_UnableToGetTrackInfoTask
  implements Runnable
{

  Audioplayer_1593655827_3c04dc61fa_UnableToGetTrackInfoTask(AudioPlayerActivity playlist)
  {
    this$0 = playlist;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and only a toast is shown; the info dialog does not open.
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final AudioPlayerActivity this$0;
}
