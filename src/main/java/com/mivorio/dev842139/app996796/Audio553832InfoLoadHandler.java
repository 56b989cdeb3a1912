package com.mivorio.dev842139.app996796;

final class Audio553832InfoLoadHandler
	implements InfoLoadListener
{
	final Audio553832 outer;
	final AudioItem audioItem;

	@Override
	public final void onInfoLoaded(TrackDetails trackDetails)
	{
		// Removes dialog 3 and stops the lookup before showing the info dialog.
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingItem = null;
		outer.infoTitle = audioItem.title;
		// Without details, artist, album and year are set to empty strings.
		if (trackDetails != null)
		{
			outer.infoArtist = trackDetails.artist;
			outer.infoAlbum = trackDetails.album;
			outer.infoYear = trackDetails.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = audioItem.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		// The fields are filled before showDialog, which displays them.
		outer.showDialog(2);
	}


	Audio553832InfoLoadHandler(Audio553832 audio553832, AudioItem audioItem)
	{
		outer = audio553832;
		this.audioItem = audioItem;
	}
}
