/*
 * Fallback for a track info lookup on Audio504122 that yields no result. Before writing fields it
 * removes dialog 3 and calls clearTrackInfoRequest. After writing them it resets the scroll
 * position and raises showingTrackInfo before opening dialog 2, the same order the loaded listener
 * uses.
 */
package com.almevio.mamamookpop;

final class Audio504122TrackInfoFallbackRunnable
    implements Runnable
{
    final Audio504122 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the track info dialog with only the item's title and description, clearing the
        // other fields.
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

    Audio504122TrackInfoFallbackRunnable(Audio504122 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
