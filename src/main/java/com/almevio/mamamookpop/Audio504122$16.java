package com.almevio.mamamookpop;

final class Audio504122$16 implements MetadataFetchTask.Callback
{
    final Audio504122 activity;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        // Passes the result on to access$3300 together with the item this callback was made for.
        Audio504122.access$3300(activity, item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other errors are dropped.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Audio504122$16(Audio504122 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
