/*
 * The owner's shared track-info fields are filled before dialog 2 opens, so the dialog shows only
 * this item's data.
 */
package com.almevio.mamamookpop;

/**
 * Shows the info view with only the item's own title and description. Looked-up fields are cleared
 * so earlier values never appear.
 */
final class Audio504105TrackInfoFallbackRunnable implements Runnable {
	private final Audio504105 owner;
	private final AudioItem item;
	
	Audio504105TrackInfoFallbackRunnable(Audio504105 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		this.owner.removeDialog(3);
		this.owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		// Set before showDialog(2), which builds the dialog within the same call.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		
	}

}
