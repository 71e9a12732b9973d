/*
 * Lookup callback bound to one Audio504119 and one AudioItem. Before writing fields it removes
 * dialog 3 and stops the title blink. Title and description always come from the bound item. After
 * the fields are set it resets scrolling and raises showingTrackInfo, then calls showDialog(2).
 */
package com.almevio.mamamookpop;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio504119TrackInfoLoadedListener implements TrackInfoListener {
  final Audio504119 audio;
  
  final AudioItem item;
  
  Audio504119TrackInfoLoadedListener(Audio504119 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.stopTitleBlink();
    this.audio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty rather than null.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    // Blanked on both branches, so dialog 2 opened from this path never carries Shoutcast text
    // from an earlier lookup.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
