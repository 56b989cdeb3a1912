/*
 * Listener for an Audio553826 owner that turns a finished details lookup into the track info
 * display. It closes dialog 3, clears the owner's infoTask and pendingItem, copies the item and
 * any details into the shared info fields, and opens dialog 2.
 */
package com.mivorio.dev842139.app996796;

final class Audio553826InfoLoadHandler
		implements InfoLoadListener
{
    Audio553826InfoLoadHandler(Audio553826 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;
        owner.infoTitle = item.title;
        // Null details still open dialog 2, with artist, album and year blanked; the shoutcast
        // text is always cleared.
        if (details != null)
        {
            owner.infoArtist = details.artist;
            owner.infoAlbum = details.album;
            owner.infoYear = details.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        // showDialog comes last so every info field is already set when dialog 2 is created and
        // prepared.
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio553826 owner;
}
