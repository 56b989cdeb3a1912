/*
 * Holds the owner and the item for one track lookup. On success, the item and its ShoutcastInfo go
 * to the owner's showTrackInfo, which decides what is displayed.
 */
package com.mivorio.dev842139.app996796;

/**
 * Forwards a loaded track to the activity. On failure, it keeps the message only for error codes
 * -3 and -1.
 */
final class Audio553824TrackLookupCallback implements InfoAsyncTask.TrackLookupListener {
	final Audio553824 owner;
	final AudioItem item;

	Audio553824TrackLookupCallback(Audio553824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final ShoutcastInfo info) {
		// Passes the item captured at construction, not the owner's current pendingItem.
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String msg, final int error) {
		// Other error codes leave lastBadHtml unchanged.
		if ((error == -3) || (error == -1)) {
			this.owner.lastBadHtml = msg;
		}
	}
}
