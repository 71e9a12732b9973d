/*
 * Used when an Audio504117 item has no readable tags. The screen's shared fields are overwritten
 * before dialog 2 opens.
 */
package com.almevio.mamamookpop;

/**
 * Shows the item's own title and description with every other field blank, after dismissing dialog
 * 3 and cancelling the request.
 */
final class Audio504117TrackInfoFallbackRunnable implements Runnable
{
	Audio504117TrackInfoFallbackRunnable(Audio504117 context, AudioItem item)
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
	context.clearTrackInfoRequest();
	context.trackInfoTitle = item.title;
	// Artist, album, year and Shoutcast are emptied so no earlier item's values appear.
	context.trackInfoArtist = "";
	context.trackInfoAlbum = "";
	context.trackInfoYear = "";
	context.trackInfoShoutcast = "";
	context.trackInfoDescription = item.description;
	// Resets the scroll so the dialog opens at the top.
	context.resetTrackInfoScroll();
	// Set before showDialog(2), which builds the dialog within the same call.
	context.showingTrackInfo = true;
	context.showDialog(2);
}

}
