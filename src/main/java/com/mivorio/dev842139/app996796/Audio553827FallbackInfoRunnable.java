package com.mivorio.dev842139.app996796;

final class Audio553827FallbackInfoRunnable implements Runnable {
   final Audio553827 outer;
   final AudioItem item;

   Audio553827FallbackInfoRunnable(Audio553827 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the info dialog with only the item's title and description; every other field is
      // blanked so earlier values are not shown.
      this.outer.removeDialog(3);
      this.outer.infoTask = null; this.outer.trackInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
