package com.mivorio.dev842139.app996796;

final class Audio553827$17 implements InfoLoadListener {
   final Audio553827 outer;
   final AudioItem item;

   Audio553827$17(Audio553827 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackDetails trackDetails) {
      // Dialog 3 is taken down before the track info dialog (2) is shown.
      this.outer.removeDialog(3);
      this.outer.hideTrackInfo();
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
      this.outer.prepareTrackInfo();
      this.outer.showingTrackInfo = true;
      this.outer.resetHideTrackInfoTime();
      this.outer.showDialog(2);
   }
}
