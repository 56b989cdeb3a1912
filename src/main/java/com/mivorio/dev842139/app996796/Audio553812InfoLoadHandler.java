/*
 * Listener bound to one owner and one AudioItem. When TrackDetails arrive, it fills the owner's
 * info fields from them and from the item's own title and description, then shows dialog 2. Each
 * fetch needs its own instance.
 */
package com.mivorio.dev842139.app996796;

final class Audio553812InfoLoadHandler implements InfoLoadListener {
    final Audio553812 owner;
    final AudioItem item;
    
    Audio553812InfoLoadHandler(Audio553812 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // The fetch is over, so the owner's task and pending item are both cleared.
        this.owner.infoTask = null; this.owner.pendingItem = null;
        this.owner.infoTitle = this.item.title;
        // Every info field is reassigned, including empty strings when details is null, so nothing
        // from a previously shown track remains.
        if (details != null) {
            this.owner.infoArtist = details.artist;
            this.owner.infoAlbum = details.album;
            this.owner.infoYear = details.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // The scroll offset restarts at 0 for the new details.
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
