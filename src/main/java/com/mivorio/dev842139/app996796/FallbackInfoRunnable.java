package com.mivorio.dev842139.app996796;

final class FallbackInfoRunnable implements Runnable {
    final Audio553813 audio;
    final AudioItem item;
    
    FallbackInfoRunnable(final Audio553813 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Shows the same info dialog as InfoLoadHandler, with only the title and description set. Here
     * showInfoDialog is called before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearInfoDialog();
        audio.showInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.enableIcecastButton();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
