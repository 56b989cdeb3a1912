package com.mivorio.dev842139.app996796;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// plays a playlist's tracks
public class AudioService extends Service {
    // mixed case: screens call valueOf with the broadcast state name
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
