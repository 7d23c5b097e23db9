package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa$16
  implements TrackExpander.ResultCallback
{

  Audioplayer_1593655827_3c04dc61fa$16(Audioplayer_1593655827_3c04dc61fa playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void onResult(ExpandResult expandresult)
  {
    // Passes the result to the outer class together with the item it was requested for.
    Audioplayer_1593655827_3c04dc61fa.access$3300(this$0, item, expandresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 record the message; other error codes are ignored.
    if(i == -3 || i == -1)
      this$0.expandError = s;
  }

  final Audioplayer_1593655827_3c04dc61fa this$0;
  final AudioItem item;
}
