/*
 * Fills the track info state of Audio504119 for one item without any lookup result, then opens
 * dialog 2. Steps run in a fixed order: dialog 3 goes away and the title blink stops before any
 * field is written. showingTrackInfo is set only after scrolling is reset, just before
 * showDialog(2).
 */
package com.almevio.mamamookpop;

final class Audio504119TrackInfoFallbackRunnable implements Runnable {
  final Audio504119 audio;
  
  final AudioItem item;
  
  Audio504119TrackInfoFallbackRunnable(Audio504119 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Same outcome as a null result in Audio504119TrackInfoLoadedListener: title and description from the item, every
   * other field empty.
   */
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.stopTitleBlink();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
