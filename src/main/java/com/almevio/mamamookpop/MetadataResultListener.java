/*
 * Passes the outcome of a metadata request for one audio item back to its owner. Metadata goes to
 * showTrackInfo; for errors, the page body is kept in lastBadHtml only for codes -3 and -1.
 */
package com.almevio.mamamookpop;

final class MetadataResultListener implements MetadataTask.ResultListener
{
    final Audio504114 owner;
    final AudioItem item;

    MetadataResultListener(Audio504114 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata shoutcastMetadata)
    {
        owner.showTrackInfo(item, shoutcastMetadata);
    }

    @Override
    public final void onError(String bodyHtml, int errorCode)
    {
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        owner.lastBadHtml = bodyHtml;
    }
}
