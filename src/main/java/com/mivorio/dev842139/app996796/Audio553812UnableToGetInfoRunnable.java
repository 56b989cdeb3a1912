/*
 * Runnable that removes the owner's dialog 3 and reports, in a long toast, that track info could
 * not be obtained.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553812UnableToGetInfoRunnable implements Runnable {
	final Audio553812 owner;

	Audio553812UnableToGetInfoRunnable(Audio553812 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
