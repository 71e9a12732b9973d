/*
 * Shows dialog 2 for an item whose lookup produced no details. It removes dialog 3 and clears the
 * pending request, then fills only the title and description from the item and blanks the other
 * fields. Last, it resets scrolling, sets showingTrackInfo and opens the dialog.
 */
package com.almevio.mamamookpop;

final class Audio504118TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio504118 activity;
  final AudioItem item;
  
  Audio504118TrackInfoFallbackRunnable(Audio504118 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfoRequest();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
