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
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Null details still open dialog 2, with artist, album and year blanked; the shoutcast
        // text is always cleared.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio553826 owner;
}
