/*
 * Turns a track info lookup result for one item into dialog 2 on Audio504121. Dialog 3 is removed
 * and setIcon is called first. Title and description are taken from the bound item, and artist,
 * album and year from the result.
 */
package com.almevio.mamamookpop;

final class Audio504121TrackInfoLoadedListener implements TrackInfoListener {
	final Audio504121 audio;
    final AudioItem item;

    Audio504121TrackInfoLoadedListener(Audio504121 audio, AudioItem accessoryItem) 
    {
    	this.audio = audio;
    	item = accessoryItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) 
    {
    	audio.removeDialog(3);
        audio.setIcon();
        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so the dialog never shows values left from
        // an earlier track.
        if (info != null) 
        {
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
        } 
        else 
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        
        // Cleared on every path. filterInfo runs only after all fields are set, and before
        // showingTrackInfo is raised.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.filterInfo();
        audio.showingTrackInfo = true;
        // updateControls runs here after showingTrackInfo is true, whereas the fallback runnable
        // calls it before any field is written.
        audio.updateControls();
        audio.showDialog(2);
    }
}
