/*
 * Reports a failed track info lookup on Audio504120 by closing dialog 3 and showing
 * unable_to_get_track_info as a toast. No track info field or flag is touched.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504120TrackInfoErrorRunnable
  implements Runnable
{
  final Audio504120 activity;

  Audio504120TrackInfoErrorRunnable(Audio504120 activity1)
  {
    activity = activity1;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it doesn't stay open
    // behind the message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
