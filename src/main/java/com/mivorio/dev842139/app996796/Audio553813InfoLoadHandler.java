package com.mivorio.dev842139.app996796;

final class Audio553813InfoLoadHandler implements InfoLoadListener {
    final Audio553813 audio;
    final AudioItem item;
    
    Audio553813InfoLoadHandler(final Audio553813 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackDetails details) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingInfoItem = null;
        audio.trackTitle = item.title;
        // With null details the fields are set to empty, so values from a previous track never
        // carry over.
        if (details != null) {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackYear = details.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
