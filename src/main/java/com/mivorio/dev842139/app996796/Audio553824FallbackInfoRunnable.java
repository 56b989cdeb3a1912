package com.mivorio.dev842139.app996796;

final class Audio553824FallbackInfoRunnable implements Runnable {
	final Audio553824 this$0;
	final AudioItem val$item;

	Audio553824FallbackInfoRunnable(Audio553824 audio553824, AudioItem audioitem) {
		this.this$0 = audio553824;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null; this.this$0.pendingItem = null;
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.infoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
