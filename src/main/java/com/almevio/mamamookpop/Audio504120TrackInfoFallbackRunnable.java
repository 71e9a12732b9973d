/*
 * Opens dialog 2 on Audio504120 for an item whose lookup gave no details. Between removing dialog
 * 3 and showing dialog 2 it calls showTimeLabel and showRefreshProgress, writes the trackInfo
 * fields, calls saveListState and then sets showingTrackInfo. Here showRefreshProgress runs before
 * any field is written.
 */
package com.almevio.mamamookpop;

final class Audio504120TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio504120 activity;
  final AudioItem item;

  Audio504120TrackInfoFallbackRunnable(Audio504120 activity1, AudioItem audioitem)
  {
    activity = activity1;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Same as the track-info path, but with no metadata, so every field except the title and
    // description is blanked.
    activity.removeDialog(3);
    activity.showTimeLabel();
    activity.showRefreshProgress();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.saveListState();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
