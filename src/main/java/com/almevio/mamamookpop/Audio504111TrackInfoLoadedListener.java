/*
 * Shows the tags read for one Audio504111 item in dialog 2. The pending request is cleared, and
 * the item's title and description and the result's artist, album and year go into the screen's
 * fields.
 */
package com.almevio.mamamookpop;

final class Audio504111TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio504111 audio;
  final AudioItem item;

  Audio504111TrackInfoLoadedListener(Audio504111 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Dismisses dialog 3 before showing dialog 2. When trackInfo is null, artist, album and year
   * become empty strings rather than null, and the Shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoRequest();
    // The title always comes from the item, not from the read tags.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Resets the scroll so the dialog opens at the top.
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
