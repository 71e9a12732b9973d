/*
 * Opens dialog 2 of Audio504116 for an item without readable tags.
 */
package com.almevio.mamamookpop;

final class Audio504116TrackInfoFallbackRunnable implements Runnable {

	@Override
	public final void run()
	{
		// Same sequence as the track-info listener, but only title and description come from the
		// item. Every other field is emptied.
		owner.removeDialog(3);
		// Clears the pending request before the fields are filled.
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll so the dialog opens at the top.
		owner.resetTrackInfoScroll();
		// Set before showDialog(2), which builds the dialog within the same call.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio504116 owner;
	final AudioItem item;

	Audio504116TrackInfoFallbackRunnable(Audio504116 audio504116, AudioItem audioitem)
	{
		owner = audio504116;
		item = audioitem;
	}
}
