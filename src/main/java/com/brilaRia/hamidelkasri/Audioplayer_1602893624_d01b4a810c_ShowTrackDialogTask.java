/*
 * Runnable that opens the track-info dialog for an item without any tags. It closes dialog 3, ends
 * the pending request and shows dialog 2 with only the item's title and description.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1602893624_d01b4a810c_ShowTrackDialogTask implements Runnable {
	Audioplayer_1602893624_d01b4a810c_ShowTrackDialogTask(AudioPlayerActivity activity, AudioItem item)
	{
		this.owner = activity;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with only the title and description, clearing the other fields.
		// Callbacks are cleared before the fields are filled, unlike the TrackInfoHandler.
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.clearTrackInfoCallbacks();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		// The comment field is cleared here just as in the handlers, so every path into dialog 2
		// leaves it empty.
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;
		owner.updateTrackInfo();
		// Raised after updateTrackInfo, so by the time the flag is true the fields already hold
		// their final values.
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}

	final AudioPlayerActivity owner;
	final AudioItem audioItem;
}
