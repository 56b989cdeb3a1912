package com.mivorio.dev842139.app996796;

final class Audio553810FallbackInfoRunnable implements Runnable {
    final Audio553810 audio;
    final AudioItem item;

    @Override
    public final void run() {
        // Fallback with no track data: the track fields are blanked, and only the item title and
        // description remain.
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingInfoItem = null;

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackYear = "";
        audio.trackAlbum = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

    Audio553810FallbackInfoRunnable(Audio553810 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
