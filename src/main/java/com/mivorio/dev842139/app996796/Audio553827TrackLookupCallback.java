/*
 * Callback for one Audio553827 track lookup. It hands a loaded ShoutcastInfo and the item captured
 * at construction to owner.showTrackInfo, and stores the HTML from some failures in
 * owner.lastBadHtml.
 */
package com.mivorio.dev842139.app996796;

final class Audio553827TrackLookupCallback implements InfoAsyncTask.TrackLookupListener {
   final Audio553827 owner;
   final AudioItem item;

   Audio553827TrackLookupCallback(Audio553827 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(ShoutcastInfo info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int statusCode) {
      // Only status codes -3 and -1 keep the returned HTML; other errors are ignored.
      if (statusCode == -3 || statusCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
