/*
 * Runnable for an Audio553826 owner that shows the track info dialog without any lookup data. It
 * uses only the captured item's title and description and clears the owner's infoTask and
 * pendingItem.
 */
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
        owner.infoTask = null; owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The scroll offset is reset along with the text, because the text it applied to has been
        // replaced.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio553826 owner;
}
