/*
 * Bridges an InfoAsyncTask lookup for one AudioItem to its owner. A loaded ShoutcastInfo is handed
 * to the owner's showTrackInfo together with that item, and some error messages are kept in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev842139.app996796;

final class Audio553810TrackLookupCallback implements InfoAsyncTask.TrackLookupListener {
    final AudioItem item;
    final Audio553810 owner;

    @Override
    public final void onError(String errmsg, int err) {
        // Only codes -3 and -1 store the message; other errors are dropped.
        if(err == -3 || err == -1)
            owner.lastBadHtml = errmsg;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    Audio553810TrackLookupCallback(Audio553810 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
