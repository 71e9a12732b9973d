/*
 * Ties one Audio504108 screen and one AudioItem to a metadata request. Results go to
 * showTrackInfoLater, and error codes -3 and -1 store the message in lastBadHtml.
 */
package com.almevio.mamamookpop;

final class Audio504108MetadataResultListener
  implements MetadataTask.ResultListener
{
  final Audio504108 activity;
  final AudioItem item;

  Audio504108MetadataResultListener(Audio504108 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Only error codes -3 and -1 store the message on the activity; every other error code is
   * ignored.
   */
  @Override
  public final void onResult(ShoutcastMetadata metadata)
  {
    // The item fixed at construction goes along, so each result stays paired with the item that
    // asked for it.
    this.activity.showTrackInfoLater(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = message;
  }
}
