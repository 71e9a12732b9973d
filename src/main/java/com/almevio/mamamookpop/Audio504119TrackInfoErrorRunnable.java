/*
 * Failure path of a track info lookup on Audio504119: it closes dialog 3, then reports
 * unable_to_get_track_info in a toast.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504119TrackInfoErrorRunnable implements Runnable {
  final Audio504119 audio;
  
  Audio504119TrackInfoErrorRunnable(Audio504119 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; no track info fields are changed.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
