/*
 * Runnable bound to one owner and one AudioItem, used when no track details can be had. It closes
 * the owner's progress dialog, fills the owner's info fields from the item alone and opens the
 * track info dialog.
 */
package com.mivorio.dev842139.app996796;

final class Audio553813FallbackInfoRunnable implements Runnable {
    final Audio553813 owner;
    final AudioItem item;
    
    Audio553813FallbackInfoRunnable(final Audio553813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Shows the same info dialog as Audio553813InfoLoadHandler, with only the title and description
     * set. Here the pending fetch is forgotten before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio553813.PROGRESS_DIALOG);
        owner.infoTask = null; owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The stored scroll offset is reset to 0 for the new item.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio553813.TRACK_INFO_DIALOG);
    }
}
