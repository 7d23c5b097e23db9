package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa$18
  implements Runnable
{

  Audioplayer_1593655827_3c04dc61fa$18(Audioplayer_1593655827_3c04dc61fa playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Same result as the null track info case in $17, except that access$5500 runs here before the
    // fields are set.
    this$0.removeDialog(3);
    Audioplayer_1593655827_3c04dc61fa.access$5300(this$0);
    Audioplayer_1593655827_3c04dc61fa.access$5500(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    Audioplayer_1593655827_3c04dc61fa.access$5100(this$0);
    this$0.infoReady = true;
    this$0.showDialog(2);
  }

  final Audioplayer_1593655827_3c04dc61fa this$0;
  final AudioItem item;
}
