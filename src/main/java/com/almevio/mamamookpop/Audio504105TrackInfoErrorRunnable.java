/*
 * A posted task for when track info fails: it removes dialog 3, so the dialog is rebuilt next
 * time, and shows a long toast.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, with a toast, that track info could not be fetched.
 */
final class Audio504105TrackInfoErrorRunnable implements Runnable {
	private final Audio504105 owner;
	
	Audio504105TrackInfoErrorRunnable(Audio504105 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
