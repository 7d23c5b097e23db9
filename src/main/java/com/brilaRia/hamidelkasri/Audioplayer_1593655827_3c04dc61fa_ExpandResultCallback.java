/*
 * Relays an ExpandRequest answer to an AudioPlayerActivity in the same way as
 * AudioPlayerExpandResultCallback: a result goes to handleExpandResult with its item, and only an
 * empty or read error stores its message in lastErrorMessage.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa_ExpandResultCallback
  implements ExpandRequest.ResultCallback
{

  Audioplayer_1593655827_3c04dc61fa_ExpandResultCallback(AudioPlayerActivity playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void onResult(ExpandResult expandresult)
  {
    // Passes the result to the outer class together with the item it was requested for.
    this$0.handleExpandResult(item, expandresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 record the message; other error codes are ignored.
    if(i == ExpandRequest.ERROR_EMPTY || i == ExpandRequest.ERROR_READ)
      this$0.lastErrorMessage = s;
  }

  /**
   * The activity that is told and the item the expansion was started for, both set once in the
   * constructor.
   */
  final AudioPlayerActivity this$0;
  final AudioItem item;
}
