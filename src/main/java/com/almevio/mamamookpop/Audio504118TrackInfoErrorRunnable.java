/*
 * Reports a failed track info lookup: removes dialog 3, then shows unable_to_get_track_info as a
 * long toast (duration 1). No track info field is touched.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504118TrackInfoErrorRunnable
  implements Runnable
{
  final Audio504118 activity;
  
  Audio504118TrackInfoErrorRunnable(Audio504118 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
