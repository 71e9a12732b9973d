/*
 * Closes dialog 3 on the supplied Audio504117 and shows a long toast saying track info couldn't be
 * fetched.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio504117 context)
	{
		this.context = context;
	}
	
private final Audio504117 context;

@Override
public final void run()
{
	context.removeDialog(3);
	Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
