/*
 * Same steps as the details path but with no lookup result: artist, album, year and shoutcast are
 * all blanked, so dialog 2 shows only the item's title and description.
 */
package com.mivorio.dev842139.app996796;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio553832FallbackInfoRunnable
	implements Runnable
{
	final Audio553832 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null; owner.pendingItem = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


	Audio553832FallbackInfoRunnable(Audio553832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
