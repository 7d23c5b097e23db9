/*
 * Reports a failed tag read for the owning activity. Unlike the track-info handlers, it writes
 * none of the info fields and leaves infoDialogRequested unchanged.
 */
package com.brilaRia.hamidelkasri;

import android.widget.Toast;

final class Audioplayer_1602893624_d01b4a810c_UnableToGetTrackInfoTask implements Runnable {
	Audioplayer_1602893624_d01b4a810c_UnableToGetTrackInfoTask(AudioPlayerActivity activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 and shows a toast instead of the info dialog; 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final AudioPlayerActivity owner;
}
