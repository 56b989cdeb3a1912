/*
 * Passes the outcome of an InfoAsyncTask lookup for one AudioItem to its owner. Loaded
 * ShoutcastInfo goes to the owner's showTrackInfo with that item, and certain error codes record
 * the returned HTML in lastBadHtml.
 */
package com.mivorio.dev842139.app996796;

final class Audio553812TrackLookupCallback implements InfoAsyncTask.TrackLookupListener {
	final Audio553812 owner;
	final AudioItem item;

	Audio553812TrackLookupCallback(Audio553812 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other errors are dropped.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
