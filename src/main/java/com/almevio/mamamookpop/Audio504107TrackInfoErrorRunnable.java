/*
 * Posted when an Audio504107 item's track info cannot be read; it tells the user and opens no info
 * dialog.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504107TrackInfoErrorRunnable
  implements Runnable
{
  final Audio504107 activity;

  Audio504107TrackInfoErrorRunnable(Audio504107 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first, then shows a long toast saying track info is unavailable.
    this.activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
