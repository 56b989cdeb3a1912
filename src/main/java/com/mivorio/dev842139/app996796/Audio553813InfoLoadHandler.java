/*
 * Listener bound to one owner and one AudioItem at construction. When TrackDetails arrive, it
 * copies artist, album and year, plus the item's title and description, into the owner's info
 * fields and then shows the track info dialog. A new instance is needed per fetch.
 */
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
        // The progress dialog is removed before the info fields are filled and the track info
        // dialog is shown.
        owner.removeDialog(Audio553813.PROGRESS_DIALOG);
        // The fetch is finished, so the owner's task and pending item are cleared.
        owner.infoTask = null; owner.pendingItem = null;
        owner.infoTitle = item.title;
        // With null details the fields are set to empty, so values from a previous track never
        // carry over.
        if (details != null) {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoYear = details.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The scroll offset restarts at 0 for the newly shown details.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio553813.TRACK_INFO_DIALOG);
    }
}
