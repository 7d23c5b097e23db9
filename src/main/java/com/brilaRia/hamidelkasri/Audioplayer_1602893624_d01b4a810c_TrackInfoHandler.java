/*
 * Fills the owning activity's info fields from tags read for one item, then shows dialog 2. The
 * order is: close dialog 3, stop the request, write the fields, update, raise the flag, clear the
 * callbacks, show.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1602893624_d01b4a810c_TrackInfoHandler implements TrackInfoCallback {
	Audioplayer_1602893624_d01b4a810c_TrackInfoHandler(AudioPlayerActivity activity, AudioItem item)
	{
		this.owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.infoTitle = audioItem.title;
		// A null trackInfo still shows dialog 2, with empty artist, album and genre. Title and
		// description always come from the item.
		if (trackInfo != null)
		{
			// TrackInfo stores a missing tag as an empty string, so these fields are never null
			// here either.
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.updateTrackInfo();
		// Set after updateTrackInfo, so the flag is true only once the fields are filled.
		owner.infoDialogRequested = true;
		// Callbacks are cleared only after the fields are written, whereas the fallback task
		// clears them first.
		owner.clearTrackInfoCallbacks();
		owner.showDialog(2);
	}

	final AudioPlayerActivity owner;
	final AudioItem audioItem;
}
