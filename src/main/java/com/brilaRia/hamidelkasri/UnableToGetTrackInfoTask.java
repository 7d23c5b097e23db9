package com.brilaRia.hamidelkasri;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
  implements Runnable
{
  final AudioPlayerActivity owner;

  UnableToGetTrackInfoTask(AudioPlayerActivity paramAudioPlayerActivity)
  {
    this.owner = paramAudioPlayerActivity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first, as in the other track handlers.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
