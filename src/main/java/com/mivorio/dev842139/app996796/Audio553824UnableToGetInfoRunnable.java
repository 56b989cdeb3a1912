/*
 * Failure path of a track info request: removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the owner as the Context.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553824UnableToGetInfoRunnable implements Runnable {
	final Audio553824 owner;

	Audio553824UnableToGetInfoRunnable(Audio553824 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
