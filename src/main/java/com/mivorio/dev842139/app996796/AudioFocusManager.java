/*
 * Wraps the system audio manager to request and give up audio focus, either by stream type or with
 * an AudioFocusRequest. It turns the focus-change codes the system sends back into calls on a
 * single AudioFocusListener. The same instance is registered as the system callback, so focus must
 * be abandoned through the object that requested it.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

// handles focus request and release to receive sound focus
public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    // fields
    AudioManager am;
    AudioFocusListener focusListener;

    public AudioFocusManager(Context context, AudioFocusListener listener) {
        am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    public boolean abandonFocus() {
        // The legacy call identifies the request by this callback object, so any result other than
        // granted reports false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.abandonAudioFocus(this);
    }

    public boolean requestFocus(int focusType) {
        // Requests focus for the music stream, passing focusType straight through as the duration
        // hint.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusType);
    }

    public boolean requestFocusRequest(AudioFocusRequest request) {
        boolean result = false;
        if(request != null) {
            int res = am.requestAudioFocus(request);
            // A delayed grant counts as success here, while a refused request or a null request
            // returns false.
            result = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        }
        return result;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        return request != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.abandonAudioFocusRequest(request);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if(this.focusListener == null) {
            return;
        }

        // Permanent and transient losses both report canDuck as false, and codes not listed here,
        // such as transient gains, are ignored.
        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.focusListener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                this.focusListener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.focusListener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.focusListener.onFocusLost(true);
                break;
        }
    }
}
