/*
 * Shows the tags read for one Audio504108 item in dialog 2. Dialog 3 is closed and the pending
 * request cleared. Then the item's title and description and the result's artist, album and year
 * go into the screen's fields, and the dialog opens scrolled to the top.
 */
package com.almevio.mamamookpop;

final class Audio504108TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio504108 activity;
  final AudioItem item;

  Audio504108TrackInfoLoadedListener(Audio504108 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoRequest();
    // The title always comes from the item, not from the read tags.
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared on every call, so a value left from an earlier item never shows beside this one.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog(2), which builds the dialog within the same call.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
