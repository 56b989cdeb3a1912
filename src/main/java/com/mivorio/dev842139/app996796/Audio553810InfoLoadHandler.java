/*
 * Listener bound to one owner and one AudioItem at construction. When track details arrive, it
 * copies them, together with the item's own title and description, into the owner's info fields
 * and then opens the track info dialog. Because the item is fixed per instance, each fetch needs
 * its own handler.
 */
package com.mivorio.dev842139.app996796;

final class Audio553810InfoLoadHandler implements InfoLoadListener {
    final Audio553810 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackDetails trackinfo) {
        // The progress dialog is closed before the track info dialog is shown.
        owner.removeDialog(Audio553810.PROGRESS_DIALOG);
        // The fetch is over, so both the task and the pending item are cleared on the owner.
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
        // The scroll offset restarts at 0 for the newly shown details.
        owner.infoScrollY = 0;
        // The flag is set before the track info dialog is shown.
        owner.showingTrackInfo = true;

        owner.showDialog(Audio553810.TRACK_INFO_DIALOG);
    }

    Audio553810InfoLoadHandler(Audio553810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
