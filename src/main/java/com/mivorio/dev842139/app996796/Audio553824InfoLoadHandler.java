/*
 * Receives the result of a details lookup for one item and moves the owner from dialog 3 to dialog
 * 2. It writes the item's title and description, plus any looked-up artist, album and year, into
 * the owner's shared info fields.
 */
package com.mivorio.dev842139.app996796;

final class Audio553824InfoLoadHandler implements InfoLoadListener {
	final Audio553824 owner;
	final AudioItem item;

	Audio553824InfoLoadHandler(Audio553824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2 filled from the lookup. A null details gives empty strings
	 * for artist, album and year rather than null.
	 */
	@Override
	public final void onInfoLoaded(final TrackDetails details) {
		this.owner.removeDialog(3);
		// Both references are cleared before the dialog opens, so the owner keeps no record of
		// this lookup.
		this.owner.infoTask = null; this.owner.pendingItem = null;
		this.owner.infoTitle = this.item.title;
		if (details != null) {
			this.owner.infoArtist = details.artist;
			this.owner.infoAlbum = details.album;
			this.owner.infoYear = details.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
