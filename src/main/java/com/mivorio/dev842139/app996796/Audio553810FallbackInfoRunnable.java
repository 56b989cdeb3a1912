/*
 * Runnable holding one owner and one AudioItem. When run, it closes the owner's progress dialog
 * and opens its track info dialog, using only what the item itself carries.
 */
package com.mivorio.dev842139.app996796;

final class Audio553810FallbackInfoRunnable implements Runnable {
    final Audio553810 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Fallback with no track data: the track fields are blanked, and only the item title and
        // description remain.
        owner.removeDialog(Audio553810.PROGRESS_DIALOG);
        // The finished request is dropped from the owner, so the owner no longer holds a running
        // info task or a pending item.
        owner.infoTask = null; owner.pendingItem = null;

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoYear = "";
        owner.infoAlbum = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The stored scroll offset goes back to 0 for the item now shown.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(Audio553810.TRACK_INFO_DIALOG);
    }

    Audio553810FallbackInfoRunnable(Audio553810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
