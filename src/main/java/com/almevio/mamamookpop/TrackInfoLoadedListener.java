/*
 * Turns a finished track info lookup into the track info dialog. After closing the searching
 * dialog and clearing the pending request, it takes the title and description from the item and
 * the artist, album and year from the result. A null result leaves those three empty, matching the
 * fallback dialog, and the Shoutcast field is always cleared.
 */
package com.almevio.mamamookpop;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SEARCHING_FOR_TRACK_INFO = 3;

    final Audio504114 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio504114 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(DIALOG_TRACK_INFO);
    }
}
