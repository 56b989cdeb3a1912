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
      // Dialog 3 is taken down before the track info dialog (2) is shown.
      this.owner.removeDialog(3);
      this.owner.infoTask = null; this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      if (trackDetails != null) {
         this.owner.trackInfoArtist = trackDetails.artist;
         this.owner.trackInfoAlbum = trackDetails.album;
         this.owner.trackInfoYear = trackDetails.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast info is always cleared, since this listener only gets track details.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
