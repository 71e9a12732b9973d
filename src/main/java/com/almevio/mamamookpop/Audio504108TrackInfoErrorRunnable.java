/*
 * Posted when track info for an Audio504108 item cannot be read; it tells the user and opens no
 * info dialog.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504108TrackInfoErrorRunnable
  implements Runnable
{
  final Audio504108 activity;

  Audio504108TrackInfoErrorRunnable(Audio504108 activity)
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
