/*
 * Closes the searching dialog and shows a long toast saying track info could not be found, leaving
 * the owner's track info fields and pending request unchanged.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    private static final int DIALOG_SEARCHING_FOR_TRACK_INFO = 3;

    final Audio504114 owner;

    UnableToGetTrackInfoRunnable(Audio504114 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
