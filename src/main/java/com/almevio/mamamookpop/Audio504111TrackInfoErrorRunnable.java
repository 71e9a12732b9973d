/*
 * Posted when track info cannot be read; it closes dialog 3 and shows a long toast.
 */
package com.almevio.mamamookpop;

import android.widget.Toast;

final class Audio504111TrackInfoErrorRunnable
  implements Runnable
{
  final Audio504111 audio;

  Audio504111TrackInfoErrorRunnable(Audio504111 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
