package com.mivorio.dev842139.app996796;

final class Audio553810InfoLoadHandler implements InfoLoadListener {
    final Audio553810 audio;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackDetails trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.infoTask = null; audio.pendingInfoItem = null;
        audio.trackTitle = item.title;
        // A null trackinfo blanks artist, year and album, so no values from an earlier item
        // remain.
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackYear = trackinfo.year;
            audio.trackAlbum = trackinfo.album;
        }
        else {
            audio.trackArtist = "";
            audio.trackYear = "";
            audio.trackAlbum = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

    Audio553810InfoLoadHandler(Audio553810 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
