/*
 * Shows the tags read for one item in dialog 2 of its Audio504105 owner. It closes dialog 3 and
 * clears the pending request. It then copies the item's title and description and the result's
 * artist, album and year into the owner's fields, sets showingTrackInfo and opens the dialog.
 */
package com.almevio.mamamookpop;

final class Audio504105TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio504105 owner;
	private final AudioItem item;
	
	Audio504105TrackInfoLoadedListener(Audio504105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the info view. Artist, album and year are blanked so values
		// from an earlier item don't show.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared on every call, so no Shoutcast text from an earlier stream stays beside file
		// tags.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
