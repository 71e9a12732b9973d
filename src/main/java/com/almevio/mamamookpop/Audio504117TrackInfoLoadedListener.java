/*
 * Shows the tags read for one Audio504117 item in dialog 2. Dialog 3 is closed and the pending
 * request cleared before the screen's fields are overwritten.
 */
package com.almevio.mamamookpop;

/**
 * Shows fetched track info. Title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
final class Audio504117TrackInfoLoadedListener implements TrackInfoListener
{
	Audio504117TrackInfoLoadedListener(Audio504117 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}

private final Audio504117 context;
private final AudioItem item;

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
	context.removeDialog(3);
	context.clearTrackInfoRequest();
	context.trackInfoTitle = item.title;
	
	// A null result blanks artist, album and year rather than keeping the previous track's values.
	if (trackInfo != null)
	{
		// The fields are copied as given, so a null tag inside a non-null result stays null.
		context.trackInfoArtist  = trackInfo.artist;
		context.trackInfoAlbum  = trackInfo.album;
		context.trackInfoYear  = trackInfo.year;
	}
	else
	{
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
	}
	
	context.trackInfoShoutcast = "";
	context.trackInfoDescription = item.description;
	// The dialog opens scrolled to the top.
	context.resetTrackInfoScroll();
	// Set before showDialog(2), which builds the dialog within the same call.
	context.showingTrackInfo = true;
	context.showDialog(2);
}

}
