package com.almevio.mamamookpop;

/**
 * Shows the item's own title and description with every other field blank, after dismissing dialog
 * 3 and cancelling the request.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	TrackInfoFallbackRunnable(Audio504117 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}

private final Audio504117 context;
private final AudioItem item;

@Override
public final void run()
{
	context.removeDialog(3);
	context.cancelInfoRequest();
	context.refreshDisplay();
	context.trackTitle = item.title;
	context.trackArtist = "";
	context.trackAlbum = "";
	context.trackYear = "";
	context.trackShoutcast = "";
	context.trackDescription = item.description;
	context.updateShareIntent();
	context.showingTrackInfo = true;
	context.showDialog(2);
}

}
