/*
 * Copies one finished details lookup into owner's info fields and then shows dialog 2, always for
 * the item captured at construction rather than the details' own track.
 */
package com.mivorio.dev842139.app996796;

final class Audio553832InfoLoadHandler
	implements InfoLoadListener
{
	final Audio553832 owner;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackDetails trackDetails)
	{
		// Removes dialog 3 and stops the lookup before showing the info dialog.
		owner.removeDialog(3);
		owner.infoTask = null; owner.pendingItem = null;
		// The title always comes from the item, never from the details.
		owner.infoTitle = item.title;
		// Without details, artist, album and year are set to empty strings.
		if (trackDetails != null)
		{
			owner.infoArtist = trackDetails.artist;
			owner.infoAlbum = trackDetails.album;
			owner.infoYear = trackDetails.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The shoutcast field is blanked in both branches.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// Each shown item starts scrolled to 0.
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		// The fields are filled before showDialog, which displays them.
		owner.showDialog(2);
	}


	Audio553832InfoLoadHandler(Audio553832 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
