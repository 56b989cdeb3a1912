/*
 * Forwards the result of an InfoAsyncTask lookup for one AudioItem to its owner. Loaded
 * ShoutcastInfo goes to the owner's showTrackInfo with that item, while onError keeps its input in
 * lastBadHtml for certain codes.
 */
package com.mivorio.dev842139.app996796;

final class Audio553813TrackLookupCallback implements InfoAsyncTask.TrackLookupListener {
    final Audio553813 owner;
    final AudioItem item;
    
    Audio553813TrackLookupCallback(final Audio553813 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(final String input, final int code) {
        // Only codes -3 and -1 keep the input in lastBadHtml; other codes are dropped.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = input;
        }
    }
}
