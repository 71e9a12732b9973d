/*
 * Posted when an Audio504113 item's track info cannot be read; it closes dialog 3 and tells the
 * user.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504113TrackInfoErrorRunnable implements Runnable {

  final Audio504113 outer;

  Audio504113TrackInfoErrorRunnable(Audio504113 audio504113) {
    outer = audio504113;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

}
