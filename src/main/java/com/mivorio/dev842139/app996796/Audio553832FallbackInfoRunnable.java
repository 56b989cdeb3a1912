package com.mivorio.dev842139.app996796;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Audio553832FallbackInfoRunnable
	implements Runnable
{
	final Audio553832 outer;
	final AudioItem audioItem;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null; outer.pendingItem = null;
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = audioItem.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}


	Audio553832FallbackInfoRunnable(Audio553832 audio553832, AudioItem audioItem)
	{
		outer = audio553832;
		this.audioItem = audioItem;
	}
}
