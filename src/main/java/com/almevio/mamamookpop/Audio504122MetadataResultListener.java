/*
 * Metadata lookup callback bound at construction to one Audio504122 and one AudioItem. Results are
 * forwarded to the activity's showTrackInfo, and errors can only set lastBadHtml; no dialog is
 * shown or removed.
 */
package com.almevio.mamamookpop;

final class Audio504122MetadataResultListener implements MetadataTask.ResultListener
{
    final Audio504122 activity;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata metadata)
    {
        // Passes the result on to showTrackInfo together with the item this callback was made for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml; all other errors are dropped.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Audio504122MetadataResultListener(Audio504122 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
