/*
 * Shows the track info dialog using only what the audio item holds. It closes the searching dialog
 * and clears the pending request, takes the title and description from the item, empties the
 * artist, album, year and Shoutcast fields, resets the scroll and opens the dialog.
 */
package com.almevio.mamamookpop;

final class TrackInfoFallbackRunnable implements Runnable
{
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SEARCHING_FOR_TRACK_INFO = 3;

    final Audio504114 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio504114 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(DIALOG_SEARCHING_FOR_TRACK_INFO);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(DIALOG_TRACK_INFO);
    }
}
