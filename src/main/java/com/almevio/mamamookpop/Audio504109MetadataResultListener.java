/*
 * Ties one Audio504109 screen and one AudioItem to a ShoutcastMetadataFetcher request. Results go,
 * with the item, to Audio504109.access$3300.
 */
package com.almevio.mamamookpop;

final class Audio504109MetadataResultListener implements ShoutcastMetadataFetcher.ResultListener
{
    final AudioItem item;
    final Audio504109 this$0;

    Audio504109MetadataResultListener(Audio504109 audio, AudioItem audioItem)
    {
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(ShoutcastMetadata shoutcastMetadata)
    {
        // The item fixed at construction goes along, so each result stays paired with the item
        // that asked for it.
        Audio504109.access$3300(this$0, item, shoutcastMetadata);
    }
}
