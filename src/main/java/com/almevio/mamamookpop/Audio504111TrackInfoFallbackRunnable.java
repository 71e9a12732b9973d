/*
 * Opens dialog 2 of Audio504111 for an item without readable tags. Only the item's title and
 * description are filled in, and every other field is blank.
 */
package com.almevio.mamamookpop;

final class Audio504111TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio504111 audio;
  final AudioItem item;

  Audio504111TrackInfoFallbackRunnable(Audio504111 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Clears the pending request before the fields are filled.
    this.audio.clearTrackInfoRequest();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    // Set before showDialog(2), which builds the dialog within the same call.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
