/*
 * Ties one Audio504107 screen and one AudioItem to a metadata request. A result goes, with its
 * item, to Audio504107.access$3300, and error codes -3 and -1 store the message in lastInfoUrl.
 */
package com.almevio.mamamookpop;

final class Audio504107MetadataResultListener
  implements MetadataTask.ResultListener
{
  final Audio504107 activity;
  final AudioItem item;

  Audio504107MetadataResultListener(Audio504107 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Only error codes -3 and -1 store the message on the activity; every other error code is
   * ignored.
   */
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    Audio504107.access$3300(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // For example, code -2 returns here and lastInfoUrl keeps its earlier value.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastInfoUrl = message;
  }
}
