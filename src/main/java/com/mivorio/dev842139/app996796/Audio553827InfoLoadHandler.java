/*
 * Completion listener for an Audio553827 details lookup. It closes PROGRESS_DIALOG and clears the
 * owner's infoTask and pendingItem. It then writes the item's title and description, plus any
 * returned artist, album and year, into the owner's info fields and opens TRACK_INFO_DIALOG.
 */
package com.mivorio.dev842139.app996796;

final class Audio553827InfoLoadHandler implements InfoLoadListener {
   final Audio553827 owner;
   final AudioItem item;

   Audio553827InfoLoadHandler(Audio553827 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackDetails trackDetails) {
      // The progress dialog is taken down before the track info dialog is shown.
      this.owner.removeDialog(Audio553827.PROGRESS_DIALOG);
      this.owner.infoTask = null; this.owner.pendingItem = null;
      this.owner.infoTitle = this.item.title;
      // A null trackDetails still opens the dialog; the three fields become empty strings instead
      // of keeping the previous item's values.
      if (trackDetails != null) {
         this.owner.infoArtist = trackDetails.artist;
         this.owner.infoAlbum = trackDetails.album;
         this.owner.infoYear = trackDetails.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      // Shoutcast info is always cleared, since this listener only gets track details.
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.infoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audio553827.TRACK_INFO_DIALOG);
   }
}
