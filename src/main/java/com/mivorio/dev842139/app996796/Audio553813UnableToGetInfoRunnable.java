/*
 * Runnable that ends a failed track info request for one owner. It removes the owner's progress
 * dialog and shows unable_to_get_track_info in a long toast, using the owner as the toast's
 * Context.
 */
package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553813UnableToGetInfoRunnable implements Runnable
{
    final Audio553813 owner;
    
    Audio553813UnableToGetInfoRunnable(final Audio553813 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(Audio553813.PROGRESS_DIALOG);
        // The progress dialog is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
