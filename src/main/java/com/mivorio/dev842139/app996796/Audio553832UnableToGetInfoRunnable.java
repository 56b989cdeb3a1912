/*
 * owner is passed to Toast.makeText, so it must be a Context, and run must execute on a thread
 * with a Looper, such as the main thread.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audio553832UnableToGetInfoRunnable
	implements Runnable
{
	final Audio553832 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	Audio553832UnableToGetInfoRunnable(Audio553832 owner)
	{
		this.owner = owner;
	}
}
