package com.almevio.mamamookpop;

/**
 * Shows fetched track info. Title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
final class Audio504117$17 implements InfoCallback
{
	Audio504117$17(Audio504117 context, AudioItem item)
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
	context.cancelInfoRequest();
	context.trackTitle = item.title;
	
	// A null result blanks artist, album and year rather than keeping the previous track's values.
	if (trackInfo != null)
	{
		context.trackArtist  = trackInfo.artist;
		context.trackAlbum  = trackInfo.album;
		context.trackYear  = trackInfo.year;
	}
	else
	{
		context.trackArtist = "";
		context.trackAlbum = "";
		context.trackYear = "";
	}
	
	context.trackShoutcast = "";
	context.trackDescription = item.description;
	// Updated before dialog 2 is shown so sharing matches this track.
	context.updateShareIntent();
	context.showingTrackInfo = true;
	context.refreshDisplay();
	context.showDialog(2);
}

}
