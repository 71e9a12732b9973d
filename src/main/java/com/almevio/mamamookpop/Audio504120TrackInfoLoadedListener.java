/*
 * Handles a track info lookup result for one item on Audio504120 and opens dialog 2 with it. Title
 * and description come from the bound item, and artist, album and year come from the result. The
 * Shoutcast field is always blanked.
 */
package com.almevio.mamamookpop;

final class Audio504120TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio504120 activity;
  final AudioItem item;

  Audio504120TrackInfoLoadedListener(Audio504120 activity1, AudioItem audioitem)
  {
    activity = activity1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.showTimeLabel();
    activity.trackInfoTitle = item.title;
    // A null result blanks the fields, so the dialog never shows the previous track's details.
    if (result != null)
    {
      activity.trackInfoArtist = result.artist;
      activity.trackInfoAlbum = result.album;
      activity.trackInfoYear = result.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // List state is saved before showingTrackInfo is set and dialog 2 opens.
    activity.saveListState();
    activity.showingTrackInfo = true;
    // Here showRefreshProgress runs after showingTrackInfo is set, whereas the fallback runnable
    // calls it before writing any field.
    activity.showRefreshProgress();
    activity.showDialog(2);
  }
}
