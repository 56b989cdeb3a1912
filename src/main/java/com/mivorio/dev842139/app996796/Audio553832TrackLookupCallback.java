/*
 * Ties one lookup to the item it was started for. A success hands the ShoutcastInfo and that item
 * to owner.showTrackInfo. An error shows nothing and only stores logMsg in lastBadHtml, and only
 * for statuses -3 and -1.
 */
package com.mivorio.dev842139.app996796;

/**
 * Passes track lookup results for one audio item back to the activity.
 */
final class Audio553832TrackLookupCallback
	implements InfoAsyncTask.TrackLookupListener
{
	final Audio553832 owner;
	final AudioItem item;

	@Override
	public final void onTrackLoaded(ShoutcastInfo shoutcastInfo)
	{
		// The audio item captured at construction is passed along, not whichever item is current
		// now.
		owner.showTrackInfo(item, shoutcastInfo);
	}
 
	@Override
	public final void onError(String logMsg, int status)
	{
		// Only these two failure codes keep their message
		if (status == -3 || status == -1)
		{
			owner.lastBadHtml = logMsg;
		}
	}


	Audio553832TrackLookupCallback(Audio553832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
