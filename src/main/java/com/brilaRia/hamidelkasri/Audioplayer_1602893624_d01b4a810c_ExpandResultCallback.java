/*
 * Relays the outcome of an ExpandRequest for one item to the activity. A result goes to
 * handleExpandResult together with the item, while an error can only update lastErrorMessage.
 */
package com.brilaRia.hamidelkasri;

final class Audioplayer_1602893624_d01b4a810c_ExpandResultCallback implements ExpandRequest.ResultCallback {
	Audioplayer_1602893624_d01b4a810c_ExpandResultCallback(AudioPlayerActivity activity, AudioItem item)
	{
		this.owner = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(ExpandResult result)
	{
		// Runs on the main thread, because ExpandRequest posts both outcomes through a Handler on
		// the main looper.
		owner.handleExpandResult(audioItem, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message on the owner; other codes are ignored.
		if (code == ExpandRequest.ERROR_EMPTY || code == ExpandRequest.ERROR_READ)
		{
			owner.lastErrorMessage = message;
		}
	}
	
	final AudioPlayerActivity owner;
	final AudioItem audioItem;
}
