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
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
