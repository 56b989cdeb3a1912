package com.mivorio.dev842139.app996796;

final class Audio553810InfoLoadHandler implements InfoLoadListener {
    final Audio553810 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackDetails trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingInfoItem = null;
        owner.trackTitle = item.title;
        // A null trackinfo blanks artist, year and album, so no values from an earlier item
        // remain.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackYear = trackinfo.year;
            owner.trackAlbum = trackinfo.album;
        }
        else {
            owner.trackArtist = "";
            owner.trackYear = "";
            owner.trackAlbum = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.infoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    Audio553810InfoLoadHandler(Audio553810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
