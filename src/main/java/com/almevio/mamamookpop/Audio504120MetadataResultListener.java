/*
 * Ties a Shoutcast metadata lookup to one Audio504120 and item. A result is passed with that item
 * to showTrackInfoDialog, and the error path only records text in lastBadHtml.
 */
package com.almevio.mamamookpop;

final class Audio504120MetadataResultListener
  implements MetadataTask.ResultListener
{
  final Audio504120 activity;
  final AudioItem item;

  Audio504120MetadataResultListener(Audio504120 activity1, AudioItem audioitem)
  {
    activity = activity1;
    item = audioitem;
  }

  @Override
  public final void onError(String error, int code)
  {
    // Only codes -3 and -1 keep the error text, and all other failures are ignored here.
    if (code == -3 || code == -1)
      activity.lastBadHtml = error;
  }

  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    activity.showTrackInfoDialog(item, result);
  }
}
