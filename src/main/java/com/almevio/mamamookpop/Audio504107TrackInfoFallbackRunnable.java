/*
 * Opens dialog 2 of Audio504107 for an item whose tags are unavailable, using only the item's
 * title and description.
 */
package com.almevio.mamamookpop;

final class Audio504107TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio504107 activity;
  final AudioItem item;

  Audio504107TrackInfoFallbackRunnable(Audio504107 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio504107.access$5300(this.activity);
    Audio504107.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and Shoutcast are set to empty strings so nothing from an earlier item
    // appears.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio504107.access$5100(this.activity);
    // Set before showDialog(2), which builds the dialog within the same call.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
