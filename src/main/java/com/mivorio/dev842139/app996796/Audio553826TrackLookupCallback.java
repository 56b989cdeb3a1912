/*
 * Callback for one Audio553826 track lookup. A success passes the captured item and its
 * ShoutcastInfo to owner.showTrackInfo, and some failures record the error response on the owner.
 */
package com.mivorio.dev842139.app996796;

final class Audio553826TrackLookupCallback
		implements InfoAsyncTask.TrackLookupListener
{
    Audio553826TrackLookupCallback(Audio553826 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(ShoutcastInfo info)
    {
        // Uses the item captured at construction rather than any later owner state.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        // Only error codes -3 and -1 keep the response on the owner as lastBadHtml; other failures
        // are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = response;
        }
    }

    private final AudioItem item;
    final Audio553826 owner;
}
