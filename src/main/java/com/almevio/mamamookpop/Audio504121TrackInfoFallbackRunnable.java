/*
 * Shows dialog 2 on Audio504121 for an item whose track info lookup produced nothing. It removes
 * dialog 3 and calls setIcon and updateControls. It then writes the title and description from the
 * item, leaves the other trackInfo fields blank and runs filterInfo over them. Only then does it
 * set showingTrackInfo and show the dialog.
 */
package com.almevio.mamamookpop;

final class Audio504121TrackInfoFallbackRunnable implements Runnable {
	final Audio504121 audio;
    final AudioItem item;

    Audio504121TrackInfoFallbackRunnable(Audio504121 audio, AudioItem accessoryItem) 
    {
    	this.audio = audio;
    	item = accessoryItem;
    }

    /**
     * Shows only title and description. Unlike the listener path, updateControls runs before
     * showingTrackInfo is set.
     */
    @Override
    public final void run() 
    {
    	audio.removeDialog(3);
        audio.setIcon();
        audio.updateControls();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.filterInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
