/*
 * Shows the tags read for one Audio504107 item in dialog 2. Dialog 3 is closed first, then the
 * item's title and description and the result's artist, album and year are copied into the
 * screen's fields. access$5500 runs only after the fields and flag are set, just before the dialog
 * opens.
 */
package com.almevio.mamamookpop;

final class Audio504107TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio504107 activity;
  final AudioItem item;

  Audio504107TrackInfoLoadedListener(Audio504107 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio504107.access$5300(this.activity);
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
    Audio504107.access$5100(this.activity);
    // Set before showDialog(2), which builds the dialog within the same call.
    this.activity.showingTrackInfo = true;
    Audio504107.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
