/*
 * Failure path of an Audio553826 track info request: the dialog with id 3 is closed and a long
 * toast reports unable_to_get_track_info, with the owner as the Context.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553826UnableToGetInfoRunnable
		implements Runnable
{
    Audio553826UnableToGetInfoRunnable(Audio553826 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio553826 owner;
}
