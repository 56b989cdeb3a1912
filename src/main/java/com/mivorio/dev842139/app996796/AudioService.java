package com.mivorio.dev842139.app996796;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// plays a playlist's tracks
public class AudioService extends Service {
    // mixed case: screens call valueOf with the broadcast state name
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
        // filled by the playback issue
    }

    public static void onPlaylistExpanded(Playlist unexpandedPlaylist) {
        // filled by the playback issue
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
