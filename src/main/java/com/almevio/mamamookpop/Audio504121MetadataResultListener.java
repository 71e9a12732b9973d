/*
 * Connects a ShoutcastMetadataFetcher lookup to one Audio504121 and item. A result is handed with
 * that item to showShoutcastTrackInfo, and errors only ever affect lastBadHtml.
 */
package com.almevio.mamamookpop;

final class Audio504121MetadataResultListener implements ShoutcastMetadataFetcher.ResultListener {
    final Audio504121 audio;
    final AudioItem item;

    Audio504121MetadataResultListener(Audio504121 audio, AudioItem accessoryItem) {
        this.audio = audio;
        // The item is fixed here, so each lookup gets its own listener.
        item = accessoryItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        audio.showShoutcastTrackInfo(item, metadata);
    }

    /**
     * Codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error code is ignored.
     */
    @Override
    public final void onError(String html, int error) {
        if (error == -3
                || error == -1) {
            audio.lastBadHtml = html;
        }
    }
}
