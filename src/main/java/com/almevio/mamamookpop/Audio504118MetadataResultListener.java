/*
 * Forwards the outcome of a metadata lookup for one item to its Audio504118 activity. A result
 * goes to showTrackInfo together with the item captured at construction, and an error can only
 * update lastBadHtml.
 */
package com.almevio.mamamookpop;

/**
 * Metadata result listener that hands the result and item to the activity's showTrackInfo.
 */
final class Audio504118MetadataResultListener
  implements MetadataTask.ResultListener
{
  /**
   * Both references are fixed at construction, so each lookup needs a listener instance of its
   * own.
   */
  final Audio504118 activity;
  final AudioItem item;
  
  Audio504118MetadataResultListener(Audio504118 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Codes -3 and -1 keep the stream URL in lastBadHtml. -2 and all other codes are ignored.
    switch (errorCode)
    {
    case -2: 
    default: 
      break;
    case -3: 
    case -1: 
      activity.lastBadHtml = url;
    }
  }
}
