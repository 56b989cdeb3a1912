/*
 * Tests Playlist on its own: stepping through tracks with repeat and shuffle, lookups out of range
 * and identity by id, a save and reopen through PlaylistFile, and agreement between each screen's
 * resource arrays and its asset files. Playlists are built through PlaylistExpander from parallel
 * arrays of uris, titles, descriptions and types.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    // tracks "0.ogg" .. "<size-1>.ogg"
    private static Playlist playlist(String id, int size) {
        // Each uri also serves as its track's title and description.
        String[] uris = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = i + ".ogg";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander(id, "Title").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist list = playlist("p", 3);
        list.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // The first next on a new playlist moves to index 0, so no track is current before it.
        list.next(MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.next(MANUAL);
        // Three more steps from 0 give 1, then 2, then stay at 2 because repeat is off.
        list.next(MANUAL);
        list.next(MANUAL);
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next from the last index wraps to 0, and previous from 0 wraps back to
        // 2.
        list.next(MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist list = playlist("p", 5);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Shuffling changes the play order, not the stored order: index 3 stays current and
        // getUri(0) is still the first track added.
        list.setCurrentIndex(3);
        list.shuffle();
        assertEquals(3, list.getCurrentIndex());
        assertEquals("0.ogg", list.getUri(0));

        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int last = 3;
        // Four steps visit the four other tracks; together with the starting track that makes five
        // distinct indices, so none repeats before all have played.
        for (int i = 0; i < 4; i++) {
            list.next(MANUAL);
            last = list.getCurrentIndex();
            played.add(last);
        }
        assertEquals(5, played.size());
        // At the end of the shuffled order with repeat off, next stays on the last track.
        list.next(MANUAL);
        assertEquals(last, list.getCurrentIndex());

        // repeating all starts the same order again, from the track that was current
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(MANUAL);
        assertEquals(3, list.getCurrentIndex());
        list.previous();
        assertEquals(last, list.getCurrentIndex());

        assertTrue(list.hasSameOrder(list));
        // A new, unshuffled playlist with the same id and size does not have the same order.
        assertFalse(list.hasSameOrder(playlist("p", 5)));
    }

    @Test
    public void lookupsOutOfRangeGiveNullAndIdentityIsById() {
        Playlist list = playlist("p", 2);
        assertNull(list.getItem(-1));
        assertNull(list.getItem(2));
        // getCurrentItem is null because no next has made a track current yet.
        assertNull(list.getCurrentItem());
        assertFalse(list.isValidIndex(2));
        assertEquals(1, list.indexOfUri("1.ogg"));
        assertEquals(1, list.indexOf(list.getItem(1)));
        assertEquals(-1, list.indexOf(AudioItem.empty()));

        assertFalse(list.isSamePlaylist(null));
        // The same id with no tracks counts as the same playlist; the same size under another id
        // does not.
        assertTrue(list.isSamePlaylist(playlist("p", 0)));
        assertFalse(list.isSamePlaylist(playlist("q", 2)));
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    }

    @Test
    public void fileRoundTripKeepsThePlaylistAndItsSaveTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Opening a file that does not exist throws FileNotFoundException instead of giving an
            // empty playlist.
            new Playlist.PlaylistFile().open(app, "none.json");
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Title");
        // The expander's asset path comes back as the playlist's folder after the round trip.
        expander.assetPath = "Audio553810/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        expander.genre = "Tones";
        Playlist list = expander.addTracks(new String[] {"a.ogg", "http://localhost:8765/stream"},
                new String[] {"A", ""}, new String[] {"first", "second"}, new String[] {"ASSET", "STREAM"}).build();
        // Set after building, to show that item fields changed later are saved too.
        list.getItem(0).year = "2024";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(list).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "p.json");
        // open already reads the save time, before read parses the tracks.
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist back = file.read(app);
        assertFalse(file.hasFailed() || file.isReading());
        assertEquals("p", back.id);
        assertEquals("Title", back.title);
        assertEquals("Audio553810/playlist_0", back.folder);
        assertEquals("Tones", back.genre);
        // An artist that was never set comes back null, not empty.
        assertNull(back.artist);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, back.playbackOrder);
        assertEquals(2, back.size());
        assertEquals("A", back.getItem(0).title);
        assertEquals("2024", back.getItem(0).year);
        assertTrue(back.getItem(0).isAsset());
        assertEquals("", back.getItem(1).title);
        assertEquals("second", back.getItem(1).description);
        assertTrue(back.getItem(1).trackType.isLiveStream());
    }

    // each screen's four arrays line up, their assets are there and only the planned ones expand
    @Test
    public void screenArraysMatchTheirAssetsAndExpandability() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources resources = app.getResources();
        // Each entry is "<suffix>:<folder number>", split at fixed offsets. For example,
        // "553812:1" gives the id Audio553812 and the folder Audio553812/playlist_1.
        String[] screens = {"553810:0", "553812:1", "553813:2", "553824:3", "553826:4", "553827:5", "553832:6"};
        Set<String> expandable = new TreeSet<String>();
        for (String screen : screens) {
            String id = "Audio" + screen.substring(0, 6);
            String folder = id + "/playlist_" + screen.substring(7);
            int[] ids = new int[4];
            String[] parts = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < 4; i++) {
                ids[i] = resources.getIdentifier(id + "_track_" + parts[i], "array", app.getPackageName());
                // Every array must have as many entries as the files array at index 0.
                assertEquals(id + " " + parts[i], resources.getStringArray(ids[0]).length, resources.getStringArray(ids[i]).length);
            }
            // Decided from the types and files arrays alone.
            boolean expands = Playlist.isExpandable(app, ids[3], ids[0]);
            if (expands) {
                expandable.add(id);
            }
            Playlist list = new Playlist.PlaylistExpander(app).addTracks(app, ids[0], ids[1], ids[2], ids[3]).build();
            for (int i = 0; i < list.size(); i++) {
                AudioItem item = list.getItem(i);
                if (item.isAsset()) {
                    // an expanded playlist has no folder, so its asset entries name the whole path
                    String path = expands ? item.uri : folder + "/" + item.uri;
                    assertTrue(path, path.startsWith(folder + "/"));
                    // openFd throws when the asset is missing or stored compressed, and a positive
                    // length shows it has content.
                    assertTrue(path, app.getAssets().openFd(path).getLength() > 0);
                } else {
                    // Every entry that is not an asset must point at the media server's port.
                    assertTrue(item.uri, item.uri.startsWith("http://localhost:" + MediaServer.PORT + "/"));
                }
            }
        }
        // Exactly these four screens expand; changing any screen's types array shows up here.
        assertEquals("[Audio553812, Audio553824, Audio553826, Audio553832]", expandable.toString());
    }
}
