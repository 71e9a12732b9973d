/*
 * Receives the result of a track info lookup for one item and shows it in dialog 2 of the
 * Audio504118 activity. Dialog 3 and the pending request are dropped first. Title and description
 * come from the item; artist, album and year come from the result.
 */
package com.almevio.mamamookpop;

final class Audio504118TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio504118 activity;
  final AudioItem item;
  
  Audio504118TrackInfoLoadedListener(Audio504118 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.clearTrackInfoRequest();
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier track never remain in
    // the dialog.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path. Dialog 3 is removed before dialog 2 is
    // shown.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
