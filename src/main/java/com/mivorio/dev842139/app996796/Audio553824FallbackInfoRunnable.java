/*
 * Runs on the owner to show dialog 2 in place of dialog 3 when no looked-up details exist, filling
 * the shared info fields from the item's title and description and blanking the rest.
 */
package com.mivorio.dev842139.app996796;

final class Audio553824FallbackInfoRunnable implements Runnable {
	final Audio553824 owner;
	final AudioItem item;

	Audio553824FallbackInfoRunnable(Audio553824 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null; this.owner.pendingItem = null;
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = this.item.description;
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
