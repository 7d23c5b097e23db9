package com.brilaRia.hamidelkasri;

final class Audioplayer_1593655827_3c04dc61fa$17
  implements TrackInfoCallback
{

  Audioplayer_1593655827_3c04dc61fa$17(Audioplayer_1593655827_3c04dc61fa playlist, AudioItem audioitem)
  {
    this$0 = playlist;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before the info fields are filled.
    this$0.removeDialog(3);
    Audioplayer_1593655827_3c04dc61fa.access$5300(this$0);
    this$0.infoTitle = item.title;
    String s;
    // With null track info, artist, album and genre become empty strings rather than null.
    if(trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoGenre = trackinfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    s = "";
    this$0.infoComment = s;
    this$0.infoDescription = item.description;
    Audioplayer_1593655827_3c04dc61fa.access$5100(this$0);
    // infoReady is set before showDialog(2), so the dialog finds the fields filled.
    this$0.infoReady = true;
    Audioplayer_1593655827_3c04dc61fa.access$5500(this$0);
    this$0.showDialog(2);
  }

  final Audioplayer_1593655827_3c04dc61fa this$0;
  final AudioItem item;
}
