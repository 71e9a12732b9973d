/*
 * Ties one Audio504116 screen and one AudioItem to a metadata request, and passes each result to
 * showTrackInfo with that item.
 */
package com.almevio.mamamookpop;

/**
 * Holds one owner and item for a single metadata request.
 */
final class Audio504116MetadataResultListener implements MetadataTask.ResultListener {

	@Override
	public final void onResult(ShoutcastMetadata shoutcastmetadata)
	{
		owner.showTrackInfo(item, shoutcastmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
		switch (i)
		{
		// Both cases store the same value; the code -2, for example, matches neither and leaves
		// lastBadHtml as it was.
		case -3: 
			owner.lastBadHtml = s;
			break;

		case -1: 
			owner.lastBadHtml = s;
			break;
		}
	}

	final Audio504116 owner;
	final AudioItem item;

	Audio504116MetadataResultListener(Audio504116 audio504116, AudioItem audioitem)
	{
		owner = audio504116;
		item = audioitem;
	}
}
