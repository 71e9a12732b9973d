/*
 * Callback bound to one Audio504119 and one AudioItem that forwards a metadata lookup's outcome.
 * Results go to showTrackInfoDialog with the bound item, and errors only touch lastBadHtml.
 */
package com.almevio.mamamookpop;

final class Audio504119MetadataResultListener implements MetadataTask.ResultListener {
  final Audio504119 audio;
  
  final AudioItem item;
  
  Audio504119MetadataResultListener(Audio504119 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastMetadata metadata) { this.audio.showTrackInfoDialog(this.item, metadata); }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
    switch (errorCode) {
      case -3:
      case -1:
        this.audio.lastBadHtml = html;
        return;
    } 
  }
}
