/*
 * Posted when track info cannot be read; it closes dialog 3 and shows a long toast.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504116TrackInfoErrorRunnable implements Runnable {

	final Audio504116 owner;

	Audio504116TrackInfoErrorRunnable(Audio504116 audio504116)
	{
		owner = audio504116;
	}

	@Override
	public final void run()
	{
		// Must run on a thread with a Looper, as Toast requires.
		this.owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
