package com.mivorio.dev842139.app996796;

final class Audio553813InfoLoadHandler implements InfoLoadListener {
    final Audio553813 owner;
    final AudioItem item;
    
    Audio553813InfoLoadHandler(final Audio553813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackDetails details) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingInfoItem = null;
        owner.trackTitle = item.title;
        // With null details the fields are set to empty, so values from a previous track never
        // carry over.
        if (details != null) {
            owner.trackArtist = details.artist;
            owner.trackAlbum = details.album;
            owner.trackYear = details.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
