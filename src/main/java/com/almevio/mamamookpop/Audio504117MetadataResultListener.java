/*
 * Ties one Audio504117 screen and one AudioItem to a single metadata request.
 */
package com.almevio.mamamookpop;

/**
 * Forwards stream metadata. onError keeps the stream URL only for status codes -3 and -1 and ignores
 * all others.
 */
final class Audio504117MetadataResultListener implements MetadataTask.ResultListener
{
	Audio504117MetadataResultListener(Audio504117 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}
	
private final Audio504117 context;
private final AudioItem item;
	
	@Override
	public final void onResult(ShoutcastMetadata result)
	{
		// The item fixed at construction goes along, so each result stays paired with the item
		// that asked for it.
		context.showTrackInfo(item, result);
	}
	
	@Override
	 public final void onError(String url, int statusCode)
	{
		if (statusCode != -3 && statusCode != -1)
		{
			return;
		}
		
		context.lastBadHtml = url;
	}
}
