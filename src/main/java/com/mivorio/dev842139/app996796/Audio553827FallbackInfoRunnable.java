/*
 * Fallback for an Audio553827 owner when no track details are available. It replaces
 * PROGRESS_DIALOG with TRACK_INFO_DIALOG, clears infoTask and pendingItem, and resets infoScrollY
 * to 0.
 */
package com.mivorio.dev842139.app996796;

final class Audio553827FallbackInfoRunnable implements Runnable {
   final Audio553827 owner;
   final AudioItem item;

   Audio553827FallbackInfoRunnable(Audio553827 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the info dialog with only the item's title and description; every other field is
      // blanked so earlier values are not shown.
      this.owner.removeDialog(Audio553827.PROGRESS_DIALOG);
      // Both references are nulled before the dialog opens, so the owner has no lookup recorded.
      this.owner.infoTask = null; this.owner.pendingItem = null;
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.infoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio553827.TRACK_INFO_DIALOG);
   }
}
