package com.mivorio.dev842139.app996796;

import android.widget.Toast;

final class Audio553813UnableToGetInfoRunnable implements Runnable
{
    final Audio553813 audio;
    
    Audio553813UnableToGetInfoRunnable(final Audio553813 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
