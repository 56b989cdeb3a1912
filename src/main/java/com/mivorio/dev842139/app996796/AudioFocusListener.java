package com.mivorio.dev842139.app996796;

// listens for audio focus changes
public interface AudioFocusListener {
    // canDuck is true when the loss allows ducking
    void onFocusLost(boolean canDuck);
    /**
     * Called on AUDIOFOCUS_GAIN, including when focus comes back after a transient loss.
     */
    void onFocusGained();
}
