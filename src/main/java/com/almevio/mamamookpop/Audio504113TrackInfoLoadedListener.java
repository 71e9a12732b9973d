/*
 * Shows the tags read for one Audio504113 item in dialog 2, after closing dialog 3 and clearing
 * the pending request.
 */
package com.almevio.mamamookpop;

final class Audio504113TrackInfoLoadedListener implements TrackInfoListener {

  final Audio504113 outer;
  final AudioItem item;

  Audio504113TrackInfoLoadedListener(Audio504113 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.clearTrackInfoRequest();
    // The title always comes from the item, not from the read tags.
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from a previously shown track are not
    // kept.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Cleared on every call, so no earlier Shoutcast text stays.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Resets the scroll so the dialog opens at the top.
    outer.resetTrackInfoScroll();
    // The flag is set before showDialog(2) opens the dialog.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
