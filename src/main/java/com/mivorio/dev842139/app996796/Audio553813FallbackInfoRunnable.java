package com.mivorio.dev842139.app996796;

final class Audio553813FallbackInfoRunnable implements Runnable {
    final Audio553813 audio;
    final AudioItem item;
    
    Audio553813FallbackInfoRunnable(final Audio553813 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows the same info dialog as Audio553813InfoLoadHandler, with only the title and description
     * set. Here the pending fetch is forgotten before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
