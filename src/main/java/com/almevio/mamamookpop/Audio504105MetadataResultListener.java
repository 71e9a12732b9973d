/*
 * Ties one Audio504105 screen and one AudioItem to a single metadata request, so a result is shown
 * for the item that asked for it.
 */
package com.almevio.mamamookpop;

/**
 * Hands metadata fetched for one item back to its owner.
 */
final class Audio504105MetadataResultListener implements MetadataTask.ResultListener {
	/**
	 * Both fields are fixed at construction, so each request needs a new listener.
	 */
	private final Audio504105 owner;
	private final AudioItem item;
	
	Audio504105MetadataResultListener(Audio504105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only status codes -3 and -1 keep the stream URL, so it is not asked again; other errors are dropped.
		switch (statusCode) {
		case -3:
		case -1:
			this.owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
