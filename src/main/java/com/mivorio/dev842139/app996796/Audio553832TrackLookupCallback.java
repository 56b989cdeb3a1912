package com.mivorio.dev842139.app996796;

/**
 * Passes track lookup results for one audio item back to the outer activity.
 */
final class Audio553832TrackLookupCallback
	implements InfoAsyncTask.TrackLookupListener
{
	final Audio553832 outer;
	final AudioItem audioItem;

	@Override
	public final void onTrackLoaded(ShoutcastInfo shoutcastInfo)
	{
		// The audio item captured at construction is passed along, not whichever item is current
		// now.
		outer.showTrackInfo(audioItem, shoutcastInfo);
	}
 
	@Override
	public final void onError(String logMsg, int status)
	{
		// Only these two failure codes keep their message
		if (status == -3 || status == -1)
		{
			outer.lastBadHtml = logMsg;
		}
	}


	Audio553832TrackLookupCallback(Audio553832 audio553832, AudioItem audioItem)
	{
		outer = audio553832;
		this.audioItem = audioItem;
	}
}
