package com.almevio.mamamookpop;

final class Audio504122$18
    implements Runnable
{
    final Audio504122 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the track info dialog with only the item's title and description, clearing the
        // other fields. Unlike onInfo, access$5500 runs before the fields are set.
        activity.removeDialog(3);
        Audio504122.access$5300(activity);
        Audio504122.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio504122.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio504122$18(Audio504122 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
