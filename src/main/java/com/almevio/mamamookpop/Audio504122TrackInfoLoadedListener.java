/*
 * Shows a finished track info lookup for one item in dialog 2 of Audio504122. It removes dialog 3
 * and clears the pending request, then fills the trackInfo fields from the item and the result.
 * Finally it resets scrolling and sets showingTrackInfo before showDialog(2).
 */
package com.almevio.mamamookpop;

final class Audio504122TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio504122 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // With null trackinfo, artist, album and year are set to empty strings instead of keeping
        // values from an earlier track. Title and description always come from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blanked on both branches, so a previous Shoutcast value never reaches dialog 2 from this
        // path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio504122TrackInfoLoadedListener(Audio504122 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
