/*
 * Ties one Audio504111 screen and one AudioItem to a single metadata request.
 */
package com.almevio.mamamookpop;

/**
 * Passes metadata results on to the Audio504111 instance along with the item they were requested
 * for.
 */
final class Audio504111MetadataResultListener
  implements MetadataTask.ResultListener
{
  final Audio504111 audio;
  final AudioItem item;

  Audio504111MetadataResultListener(Audio504111 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata metadata)
  {
    // The item fixed at construction goes along, so each result stays paired with the item that
    // asked for it.
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 keep the returned HTML in lastHtml. Code -2 and any other code leave it
    // unchanged.
    switch (code)
    {
    case -2:
    default:
      break;
    case -3:
    case -1:
      // No break is needed because this is the last case.
      this.audio.lastHtml = html;
    }
  }
}
