package com.mivorio.dev842139.app996796;

final class InfoLoadHandler implements InfoLoadListener {
    final Audio553813 audio;
    final AudioItem item;
    
    InfoLoadHandler(final Audio553813 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackDetails details) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearInfoDialog();
        audio.infoTitle = item.title;
        // With null details the fields are set to empty, so values from a previous track never
        // carry over.
        if (details != null) {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoYear = details.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.enableIcecastButton();
        audio.showingTrackInfo = true;
        audio.showInfoDialog();
        audio.showDialog(2);
    }
}
