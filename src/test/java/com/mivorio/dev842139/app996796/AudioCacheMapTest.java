/*
 * Robolectric tests of AudioCacheMap. The first is a save and load round trip that must keep
 * paths, file names, download flags and states. The second checks eviction at capacity 2: which
 * entries and files go, and what the DeleteListener hears.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedIndexLoadsBackWithEveryField() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The space and the .mp3 ending check that the generated file name keeps the extension.
        String uri = "http://localhost/a b.mp3";
        map.setPath(uri, map.createPath(uri));
        map.setDownloaded(uri, true);
        map.setSizeAndStatus(uri, 42, CacheItem.CacheItemState.DOWNLOADED);
        // An entry set only by status has no path, so after loading getPath gives "", not null.
        map.setStatus("http://localhost/stream", CacheItem.CacheItemState.PAUSED);
        map.save(app, "round.dat");

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(app, "round.dat");
        assertEquals(map.getPath(uri), loaded.getPath(uri));
        assertTrue(loaded.getPath(uri).startsWith(loaded.getDirectory() + "/"));
        assertTrue(loaded.getFileName(uri).endsWith(".mp3"));
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(CacheItem.CacheItemState.PAUSED, loaded.getItem("http://localhost/stream").state);
        assertEquals("", loaded.getPath("http://localhost/stream"));
        assertFalse(loaded.contains("http://localhost/other"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntriesGoWithTheirFiles() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // At capacity 2, adding c evicts a, the oldest; reading b makes it the newest, so adding d
        // then evicts c.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String audioUri, String hashedPath, boolean success) {
                deleted.add(audioUri + " " + success);
            }
        });
        File file = File.createTempFile("cached", ".mp3");
        // A real temp file lets the test see eviction delete it from disk.
        map.setPath("a", file.getPath());
        map.setStatus("b", CacheItem.CacheItemState.STOPPED);
        map.setStatus("c", CacheItem.CacheItemState.STOPPED);
        map.getItem("b");
        map.setStatus("d", CacheItem.CacheItemState.STOPPED);

        assertFalse(map.contains("a"));
        assertFalse(map.contains("c"));
        assertTrue(map.contains("b") && map.contains("d"));
        assertFalse(file.exists());
        // Only a, the one entry with a path, is reported, and its delete succeeded.
        assertEquals("[a true]", deleted.toString());
    }
}
