/*
 * Tests the app's background lookups: InfoAsyncTask, which turns a stream URL into ShoutcastInfo
 * from the server's status line, and MetadataFetchTask and AssetInfoTask, which read tags into
 * TrackDetails. lookUp and finish both wait on the task's get, which returns once the background
 * work is done. They then idle the main looper, so the posted result reaches the listener, which
 * appends to a list. Tag reads go through ShadowMediaMetadataRetriever, which only knows metadata
 * and exceptions registered for a URL or data source.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * A port separate from MediaServer.PORT, so this test's server and one on the shared port do
     * not collide.
     */
    private static final int PORT = MediaServer.PORT + 11;
    /**
     * The server binds to loopback only, so the URL must name the same address.
     */
    private static final String HOST = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + PORT;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Runs InfoAsyncTask on the stream of a stand-in server serving statusLine (none when null)
    // and gives what its listener got: error code and html for onError, then the info.
    private List<Object> lookUp(String statusLine, boolean cancel) throws Exception {
        // A null status line starts no server, so the request to HOST finds nothing listening;
        // that is the no-server case.
        MediaServer server = statusLine != null ? new MediaServer(folder.getRoot(), PORT, statusLine) : null;
        if (server != null) {
            server.start();
        }
        // Listener calls are appended in order: onError adds two entries, code then html, before
        // any onTrackLoaded entry.
        final List<Object> calls = new ArrayList<>();
        InfoAsyncTask task = new InfoAsyncTask(new InfoAsyncTask.TrackLookupListener() {
            @Override
            public void onTrackLoaded(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String html, int errorCode) {
                calls.add(errorCode);
                calls.add(html);
            }
        });
        try {
            task.execute(HOST + "/stream");
            // the result waits on the main looper, where cancel(true) still stops it
            task.get(20, TimeUnit.SECONDS);
            if (cancel) {
                task.cancel(true);
            }
            // Runs the posted result delivery that calls the listener; without this, calls stays
            // empty even though the task finished.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            if (server != null) {
                // Stopped in finally so a failing get does not leave the port bound for the next
                // lookUp.
                server.stop();
            }
        }
        return calls;
    }

    /**
     * Waits for the task, runs its delivery, then demands exactly one listener call and removes
     * its value, so the shared list is empty for the next task in the same test.
     */
    private static <T> T finish(AsyncTask<?, ?, ?> task, List<T> results) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void readsTheStreamServersStatusLine() throws Exception {
        // The first six comma fields are numbers (3,1,7,100,5,128); everything after the sixth
        // comma, commas included, is the title, and &amp; is decoded to &.
        List<Object> calls = lookUp("3,1,7,100,5,128,Song, Part 2 &amp; Coda", false);
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, Part 2 & Coda", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineIsReportedThenEmptyInfo() throws Exception {
        List<Object> calls = lookUp("Not Found", false);
        // A body with no comma fields gives error code -1 with the whole page, then onTrackLoaded
        // with the shared empty instance, which assertSame checks by identity.
        assertEquals(-1, calls.get(0));
        assertEquals("<html><body>Not Found</body></html>", calls.get(1));
        assertSame(ShoutcastInfo.empty(), calls.get(2));

        // A non-numeric max-listeners field gives a different code, -3, still followed by the
        // empty info at index 2.
        calls = lookUp("3,1,7,many,5,128,Song", false);
        assertEquals(-3, calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(2));

        // no server: empty info without an error
        calls = lookUp(null, false);
        assertEquals(1, calls.size());
        assertSame(ShoutcastInfo.empty(), calls.get(0));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());

        // Cancelling after the background work ends but before delivery keeps both callbacks from
        // running.
        assertTrue(lookUp("Not Found", true).isEmpty());
    }

    @Test
    public void readsTheTagsOfARemoteFileOrAnAssetAndNullWhenNone() throws Exception {
        final List<TrackDetails> results = new ArrayList<>();
        InfoLoadListener listener = new InfoLoadListener() {
            @Override
            public void onInfoLoaded(TrackDetails details) {
                results.add(details);
            }
        };
        String url = HOST + "/song.mp3";
        // Metadata is keyed by the exact URL string, so the task must pass the URL unchanged to
        // the retriever.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackDetails details = finish(new MetadataFetchTask(listener).execute(url), results);
        assertEquals("Artist", details.artist);
        assertEquals("1999", details.year);
        assertNull(details.title);
        // Nothing is registered for this URL, and the listener gets null rather than empty
        // details.
        assertNull(finish(new MetadataFetchTask(listener).execute(HOST + "/untagged.mp3"), results));
        String broken = HOST + "/broken.mp3";
        // The shadow throws this exception for that source; the task still calls the listener
        // exactly once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertNull(finish(new MetadataFetchTask(listener).execute(broken), results));

        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Registered for the same descriptor, offset and length, so these tags are found only if
        // the task passes the asset's offset and length to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        details = finish(new AssetInfoTask(listener).execute(asset), results);
        assertEquals("Title", details.title);
        assertEquals("Album", details.album);
        // the task closes the descriptor
        assertFalse(asset.getFileDescriptor().valid());
    }
}
