package com.almevio.mamamookpop;

/**
 * Forwards playlist results. onError keeps the HTML only for status codes -3 and -1 and ignores
 * all others.
 */
final class Audio504117$16 implements MetadataFetchTask.Callback
{
	Audio504117$16(Audio504117 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}
	
private final Audio504117 context;
private final AudioItem item;
	
	@Override
	public final void onResult(PlaylistResult result)
	{
		context.handlePlaylistResult(item, result);
	}
	
	@Override
	 public final void onError(String html, int statusCode)
	{
		if (statusCode != -3 && statusCode != -1)
		{
			return;
		}
		
		context.lastBadHtml = html;
	}
}
