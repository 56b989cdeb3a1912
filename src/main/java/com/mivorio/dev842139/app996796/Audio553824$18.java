package com.mivorio.dev842139.app996796;

final class Audio553824$18 implements Runnable {
	final Audio553824 this$0;
	final AudioItem val$item;

	Audio553824$18(Audio553824 audio553824, AudioItem audioitem) {
		this.this$0 = audio553824;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio553824.access$5300(this.this$0);
		Audio553824.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Audio553824.access$5100(this.this$0);
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
