/*
 * Failure callback for a track info lookup on Audio504121. It dismisses dialog 3 and tells the
 * user with a toast, leaving every trackInfo field as it was.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504121TrackInfoErrorRunnable implements Runnable 
{
	final Audio504121 audio;

    Audio504121TrackInfoErrorRunnable(Audio504121 audio) 
    {
    	this.audio = audio;
    }

    @Override
    public final void run() 
    {
    	audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
