/*
 * Posted when track info for an Audio504109 item cannot be read; it tells the user and opens no
 * info dialog.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504109TrackInfoErrorRunnable
    implements Runnable
{
    final Audio504109 this$0;

    Audio504109TrackInfoErrorRunnable(Audio504109 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
