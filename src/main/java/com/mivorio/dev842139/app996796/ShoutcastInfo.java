/*
 * Holds a stream's status, listener counts and bitrate as public int fields, with a fixed song
 * title; EMPTY has all zeros and an empty title.
 */
package com.mivorio.dev842139.app996796;

// The statistics of a SHOUTcast stream, as its server's 7.html status page gives them.
public class ShoutcastInfo {
    // the one instance that stands for "no data"
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    // non-zero when the stream is online
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // in kbps
    public int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    // Compared with == by the screens.
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    // the song playing now, "" when none
    public String getSongTitle() {
        return songTitle;
    }
}
