/*
 * Holds the index in an access-ordered LinkedHashMap, so every get or new entry moves that key to
 * the youngest end. Writes go through entry(), which creates a missing entry and then evicts.
 * Reads never create entries: an unknown uri yields CacheItem.empty(), "" or false. Listeners are
 * called while this map's lock is held.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: audio URI to CacheItem, with the downloaded file's path and a stored
 * resume position ("size") per entry. The least recently used entries past the capacity are
 * dropped, and their downloaded files deleted. Its methods are synchronized: the helper
 * services read and write maps on their worker threads.
 */
public class AudioCacheMap {
    /**
     * hashedPath is the entry's stored path; success is the result of File.delete.
     */
    public interface DeleteListener {
        void onDelete(String audioUri, String hashedPath, boolean success);
    }

    /**
     * With capacity 0, each entry a write creates is evicted at once, so setters on EMPTY keep
     * nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheCallbacks.CacheUpdateListener statusListener;

    private final int capacity;
    /**
     * The true flag gives access order: iteration runs from least to most recently used, which
     * evict() and save() rely on.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    private static final class Entry {
        /**
         * getItem hands out this same object, so callers see later changes to the entry.
         */
        final CacheItem item = new CacheItem();
        String path = "";
        int size;
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // other's entries are copied over this map's
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken under other's lock, which is released before writing here, so the
        // two locks are never held together. Entries replay eldest first, so other's newest key
        // ends up newest here. Keys pushed past capacity are evicted, and their files deleted.
        List<Map.Entry<String, Entry>> copied;
        synchronized (other) {
            copied = new ArrayList<Map.Entry<String, Entry>>(other.entries.entrySet());
        }
        for (Map.Entry<String, Entry> e : copied) {
            put(e.getKey(), e.getValue().path, e.getValue().item.cached, e.getValue().item.state, e.getValue().size);
        }
    }

    public synchronized boolean contains(String uri) {
        return entries.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // get counts as a use and moves uri to the youngest end.
        Entry entry = entries.get(uri);
        return entry != null ? entry.item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheItemState state) {
        // A missing entry is created here and may evict the eldest one; the listener then runs
        // with this lock held.
        entry(uri).item.state = state;
        statusChanged(uri, state);
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheItemState state) {
        // setStatus re-enters the lock, so the size is already stored when listeners hear the
        // status.
        entry(uri).size = size;
        setStatus(uri, state);
    }

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).item.cached = downloaded;
    }

    // the full local path, "" for an unknown uri
    public synchronized String getPath(String uri) {
        Entry entry = entries.get(uri);
        return entry != null ? entry.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        Entry entry = entry(uri);
        entry.path = path != null ? path : "";
        // Example: "/a/audio_cache/x.mp3" gives fileName "x.mp3"; a null path stores "" for both.
        entry.item.fileName = new File(entry.path).getName();
    }

    // a path under getDirectory() named by the MD5 of the uri, with the uri's extension
    public String createPath(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 16 digest bytes becomes two lowercase hex digits, so the name has 32
            // characters and the same uri always maps to it.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(Charset.forName("UTF-8")))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            name.append(segment.substring(segment.lastIndexOf('.')));
        }
        return new File(getDirectory(), name.toString()).getPath();
    }

    // the download folder on the app's external storage, "" when that storage is unavailable
    public String getDirectory() {
        File files = MivorioApplication.getAppContext().getExternalFilesDir(null);
        return files != null ? new File(files, "audio_cache").getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    private Entry entry(String uri) {
        Entry entry = entries.get(uri);
        if (entry == null) {
            entry = new Entry();
            entries.put(uri, entry);
            // Evicting after the put: with capacity 2 holding A then B, adding C makes the size 3,
            // so A, the eldest, is dropped. The new entry is youngest and stays, unless capacity
            // is 0.
            evict();
        }
        return entry;
    }

    private void statusChanged(String uri, CacheItem.CacheItemState state) {
        if (statusListener != null) {
            statusListener.onCacheUpdate(uri, state);
        }
    }

    private synchronized void put(String uri, String path, boolean cached, CacheItem.CacheItemState state, int size) {
        // setPath creates the entry if needed and makes it youngest, so keys replayed eldest first
        // keep their relative order.
        setPath(uri, path);
        Entry entry = entries.get(uri);
        entry.item.cached = cached;
        entry.item.state = state;
        entry.size = size;
    }

    // drops the least recently used entries past the capacity, deleting their downloaded files
    private synchronized void evict() {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        // Entries with an empty path or no file on disk are dropped without a listener call.
        while (entries.size() > capacity && it.hasNext()) {
            Map.Entry<String, Entry> eldest = it.next();
            it.remove();
            File file = new File(eldest.getValue().path);
            if (eldest.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), eldest.getValue().path, success);
                }
            }
        }
    }

    // writes the index to the app's private file filename
    synchronized void save(Context context, String filename) throws IOException {
        // AtomicFile replaces the old file only in finishWrite; failWrite restores it, so a failed
        // save leaves the last good index in place.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            // The record layout that load reads back in the same order is a count, then for each
            // entry its key, path, cached flag, state name and size, eldest first.
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry entry = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(entry.path);
                out.writeBoolean(entry.item.cached);
                out.writeUTF(entry.item.state.name());
                out.writeInt(entry.size);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }

    // reads the app's private file filename into this map; FileNotFoundException when it is missing
    synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead());
        try {
            for (int count = in.readInt(); count > 0; count--) {
                // Java evaluates arguments left to right, which matches the written order. An
                // unknown state name makes valueOf throw IllegalArgumentException; entries read
                // before that stay in the map, and those past capacity are evicted with their
                // files.
                put(in.readUTF(), in.readUTF(), in.readBoolean(), CacheItem.CacheItemState.valueOf(in.readUTF()), in.readInt());
            }
        } finally {
            in.close();
        }
    }
}
