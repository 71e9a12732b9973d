/*
 * Ties one Audio504113 screen and one AudioItem to a single metadata request.
 */
package com.almevio.mamamookpop;

final class Audio504113MetadataResultListener implements MetadataTask.ResultListener {

  final Audio504113 outer;
  final AudioItem item;

  Audio504113MetadataResultListener(Audio504113 audio, AudioItem audioitem) {
    // Both fields are fixed here, so each request needs a new listener.
    outer = audio;
    item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastMetadata shoutcastmetadata) {
    // Forwards the metadata together with the item this listener was created for.
    outer.showTrackInfo(item, shoutcastmetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 record s as the last stream URL; every other code is ignored.
    switch (i) {
      case -3:
      case -1:
        outer.lastStreamUrl = s;
        break;
      // Code -2 falls into default, so lastStreamUrl keeps its earlier value.
      case -2:
      default:
        break;
    }
  }
}
