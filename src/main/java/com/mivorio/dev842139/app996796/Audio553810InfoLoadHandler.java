package com.mivorio.dev842139.app996796;

final class Audio553810InfoLoadHandler implements InfoLoadListener {
    final Audio553810 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackDetails trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;
        owner.infoTitle = item.title;
        // A null trackinfo blanks artist, year and album, so no values from an earlier item
        // remain.
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoYear = trackinfo.year;
            owner.infoAlbum = trackinfo.album;
        }
        else {
            owner.infoArtist = "";
            owner.infoYear = "";
            owner.infoAlbum = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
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
