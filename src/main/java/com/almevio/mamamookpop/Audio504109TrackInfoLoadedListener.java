/*
 * Shows the tags read for one Audio504109 item in dialog 2, after closing dialog 3. access$5500
 * runs after the fields and flag are set, just before the dialog opens.
 */
package com.almevio.mamamookpop;

final class Audio504109TrackInfoLoadedListener
    implements TrackInfoListener
{
    final AudioItem item;
    final Audio504109 this$0;

    Audio504109TrackInfoLoadedListener(Audio504109 audio, AudioItem audioItem)
    {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audio504109.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog; artist, album and year become empty strings, not
        // null.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, so no earlier Shoutcast text stays.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio504109.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio504109.access$5500(this$0);
        this$0.showDialog(2);
    }
}
