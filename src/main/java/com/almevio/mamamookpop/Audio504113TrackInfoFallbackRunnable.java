/*
 * Opens dialog 2 of Audio504113 for an item without readable tags.
 */
package com.almevio.mamamookpop;

final class Audio504113TrackInfoFallbackRunnable implements Runnable {

  final Audio504113 outer;
  final AudioItem item;

  Audio504113TrackInfoFallbackRunnable(Audio504113 audio, AudioItem audioitem) {
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Clears the pending request before the fields are filled.
    outer.clearTrackInfoRequest();
    // This is used when no track info is available: only the item's title and description are
    // shown, and the other fields are blank.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Resets the scroll so the dialog opens at the top.
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
