package com.mivorio.dev842139.app996796;

final class Audio553810$17 implements TrackInfoListener {
    final Audio553810 audio;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio553810.access$5300(audio);
        audio.itemTitle = item.title;
        // A null trackinfo blanks artist, title and album, so no values from an earlier item
        // remain.
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackTitle = trackinfo.title;
            audio.trackAlbum = trackinfo.album;
        }
        else {
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
        }
        audio.trackExtra = "";
        audio.itemDescription = item.description;
        Audio553810.access$5100(audio);
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;

        Audio553810.access$5500(audio);
        audio.showDialog(2);
    }

    Audio553810$17(Audio553810 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
