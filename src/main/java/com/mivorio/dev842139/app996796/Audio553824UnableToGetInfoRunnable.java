package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553824UnableToGetInfoRunnable implements Runnable {
	final Audio553824 this$0;

	Audio553824UnableToGetInfoRunnable(Audio553824 audio553824) {
		this.this$0 = audio553824;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
