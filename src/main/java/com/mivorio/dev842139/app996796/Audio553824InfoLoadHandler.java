package com.mivorio.dev842139.app996796;

final class Audio553824InfoLoadHandler implements InfoLoadListener {
	final Audio553824 this$0;
	final AudioItem val$item;

	Audio553824InfoLoadHandler(Audio553824 audio553824, AudioItem audioitem) {
		this.this$0 = audio553824;
		this.val$item = audioitem;
	}

	/**
	 * Replaces dialog 3 with dialog 2 filled from the lookup. A null details gives empty strings
	 * for artist, album and year rather than null.
	 */
	@Override
	public final void onInfoLoaded(final TrackDetails details) {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null; this.this$0.pendingItem = null;
		this.this$0.infoTitle = this.val$item.title;
		if (details != null) {
			this.this$0.infoArtist = details.artist;
			this.this$0.infoAlbum = details.album;
			this.this$0.infoYear = details.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.infoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
