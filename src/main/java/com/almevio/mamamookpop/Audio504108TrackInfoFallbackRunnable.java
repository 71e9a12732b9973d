/*
 * Opens dialog 2 of Audio504108 for an item without readable tags. Only the item's title and
 * description are filled in, and every other field is blank.
 */
package com.almevio.mamamookpop;

final class Audio504108TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio504108 activity;
  final AudioItem item;

  Audio504108TrackInfoFallbackRunnable(Audio504108 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The pending request is cleared before the fields are filled.
    this.activity.clearTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog(2), which builds the dialog within the same call.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
