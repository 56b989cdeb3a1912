package com.mivorio.dev842139.app996796;

final class Audio553826FallbackInfoRunnable
		implements Runnable
{
    Audio553826FallbackInfoRunnable(Audio553826 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Shows dialog 2 from the item alone, with artist, album, year and shoutcast always blank.
     *
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio553826 owner;
}
