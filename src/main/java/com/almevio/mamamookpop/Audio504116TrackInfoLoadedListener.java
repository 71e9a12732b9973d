/*
 * Shows the tags read for one Audio504116 item in dialog 2. The pending request is cleared, and
 * the item's title and description and the result's artist, album and year go into the screen's
 * fields.
 */
package com.almevio.mamamookpop;

final class Audio504116TrackInfoLoadedListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{

		// Dialog 3 is removed before the track fields are set and dialog 2 is shown.
		this.owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// The title always comes from the item, not from the read tags.
		owner.trackInfoTitle = item.title;

		// A null result gives empty strings rather than nulls for artist, album and year.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Cleared on every call, so no earlier Shoutcast text stays.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll so the dialog opens at the top.
		owner.resetTrackInfoScroll();
		// All fields are filled in before showDialog(2), so the dialog shows these values.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio504116 owner;
	final AudioItem item;

	Audio504116TrackInfoLoadedListener(Audio504116 audio504116, AudioItem audioitem)
	{
		owner = audio504116;
		item = audioitem;
	}
}
