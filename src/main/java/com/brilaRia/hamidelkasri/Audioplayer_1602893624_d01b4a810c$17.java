package com.brilaRia.hamidelkasri;

final class Audioplayer_1602893624_d01b4a810c$17 implements TrackInfoCallback {
	Audioplayer_1602893624_d01b4a810c$17(Audioplayer_1602893624_d01b4a810c audioplayer_1602893624_d01b4a810c, AudioItem item)
	{
		this.owner = audioplayer_1602893624_d01b4a810c;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.trackInfoTitle = audioItem.title;
		// A null trackInfo still shows dialog 2, with empty artist, album and genre. Title and
		// path always come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoPath = audioItem.path;
		owner.updateTrackInfo();
		// Set after updateTrackInfo, so the flag is true only once the fields are filled.
		owner.trackInfoLoaded = true;
		owner.clearTrackInfoCallbacks();
		owner.showDialog(2);
	}

	final Audioplayer_1602893624_d01b4a810c owner;
	final AudioItem audioItem;
}
