package com.mivorio.dev842139.app996796;

final class ShowTrackInfoTask
		implements Runnable
{
    ShowTrackInfoTask(Audio553826 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Shows dialog 2 from the item alone, with artist, album, year and shoutcast always blank, and
     * saves the pause state first.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.removeTrackInfoTask();
        owner.savePaused();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearShowTrackInfoTimer();
        owner.dialogOnLastPause = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio553826 owner;
}
