/*
 * Failure path of a track info lookup on Audio504122. It closes dialog 3 and reports
 * unable_to_get_track_info in a toast, leaving the trackInfo fields and showingTrackInfo
 * unchanged.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504122TrackInfoErrorRunnable
    implements Runnable
{
    final Audio504122 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio504122TrackInfoErrorRunnable(Audio504122 audio)
    {
        activity = audio;
    }
}
