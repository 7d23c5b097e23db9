package com.brilaRia.hamidelkasri;

final class Audioplayer_1602893624_d01b4a810c$18 implements Runnable {
	Audioplayer_1602893624_d01b4a810c$18(Audioplayer_1602893624_d01b4a810c audioplayer_1602893624_d01b4a810c, AudioItem item)
	{
		this.owner = audioplayer_1602893624_d01b4a810c;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with only the title and path, clearing the other fields.
		// Callbacks are cleared before the fields are filled, unlike $17.
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.clearTrackInfoCallbacks();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = audioItem.path;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}

	final Audioplayer_1602893624_d01b4a810c owner;
	final AudioItem audioItem;
}
