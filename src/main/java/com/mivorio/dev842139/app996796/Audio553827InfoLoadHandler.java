package com.mivorio.dev842139.app996796;

final class Audio553827InfoLoadHandler implements InfoLoadListener {
   final Audio553827 outer;
   final AudioItem item;

   Audio553827InfoLoadHandler(Audio553827 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackDetails trackDetails) {
      // Dialog 3 is taken down before the track info dialog (2) is shown.
      this.outer.removeDialog(3);
      this.outer.infoTask = null; this.outer.trackInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      if (trackDetails != null) {
         this.outer.trackInfoArtist = trackDetails.artist;
         this.outer.trackInfoAlbum = trackDetails.album;
         this.outer.trackInfoYear = trackDetails.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // Shoutcast info is always cleared, since this listener only gets track details.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
