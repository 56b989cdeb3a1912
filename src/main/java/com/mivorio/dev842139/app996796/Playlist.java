/*
 * previous and next move the cursor (currentIndex, -1 for none) through the tracks in list order
 * or, under SHUFFLE, along a random order array that starts at the current track; ALL_TRACKS wraps
 * at either end. PlaylistExpander builds a Playlist from parallel string arrays of files, titles,
 * descriptions and types, replacing remote M3U entries by their tracks on a worker thread.
 * PlaylistFile saves a Playlist as JSON in app-private storage and reads it back. Its mode field
 * can be set to CANCELLED to stop either operation.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// an ordered list of tracks with a cursor, a play order and a repeat mode; shared by reference
// between a screen, its playlist manager and the audio service
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
    public enum PlaylistExpandMode { AUTOMATIC }
    public enum AdvanceReason { MANUAL }

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    public String id;
    public String title;
    // the asset sub-folder of the tracks; null or "" is the assets root
    public String folder;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public RepeatMode repeatMode;
    public PlaybackOrder playbackOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for an out-of-range one.
     */
    private int currentIndex = -1;
    // the shuffled play order: item indexes, drawn by shuffle()
    private int[] order;

    // true when an entry of the arrays must be expanded by the playlist manager
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayId);
        // Only the first min(types, files) entries are checked; a type name that is not a
        // TrackType makes parseType throw IllegalArgumentException.
        int count = Math.min(types.length, resources.getStringArray(trackFilesArrayId).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void dumpDebugInfo() {
        Log.d(TAG, "merging playlists");
    }

    public int size() {
        return items.size();
    }

    // null when index is out of range
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two playlists that were never shuffled
        // have the same order.
        return other != null && Arrays.equals(order, other.order);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack, so the first equal track wins when the list holds
            // duplicates.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        // The index must be valid: getItem returns null otherwise, and reading uri from it throws
        // NullPointerException.
        return getItem(index).uri;
    }

    // draws a new random play order that starts at the current item
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current index is left out here so it can be placed first below; with no valid
            // current track, every index is shuffled and none is fixed at the start.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // For four tracks with current index 1, the others 0, 2, 3 might shuffle to 3, 0, 2;
            // the order becomes 1, 3, 0, 2, so next plays 3, then 0, then 2.
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    // moves the cursor back; false when it is at the start and the list does not repeat
    public boolean previous() {
        return move(-1);
    }

    // moves the cursor on; false when it is at the end and the list does not repeat
    public boolean next(AdvanceReason reason) {
        return move(1);
    }

    private boolean move(int step) {
        int count = items.size();
        // An empty list never moves, whatever the repeat mode.
        if (count == 0) {
            return false;
        }
        boolean shuffled = playbackOrder == PlaybackOrder.SHUFFLE;
        // A missing order, or one drawn before the item count changed, is redrawn from the current
        // item first.
        if (shuffled && (order == null || order.length != count)) {
            shuffle();
        }
        int position = -1;
        if (isValidIndex(currentIndex)) {
            // position is the place in the play order: the index itself in sequence, or its slot
            // in order when shuffled.
            position = shuffled ? positionInOrder(currentIndex) : currentIndex;
        } else if (step < 0) {
            // Without a current track, next starts at position 0 and previous at count - 1, the
            // last one.
            position = count;
        }
        position += step;
        if (position < 0 || position >= count) {
            // Any mode other than ALL_TRACKS, a null one included, stops at the ends and leaves
            // the cursor unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With three tracks, next from position 2 gives (3 + 3) % 3 = 0, and previous from
            // position 0 gives (-1 + 3) % 3 = 2.
            position = (position + count) % count;
        }
        // Under SHUFFLE the position is turned back into an item index through order.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    static TrackType parseType(String token) {
        // Trims and upper-cases with Locale.US, so " playlist " maps to PLAYLIST under any device
        // locale; an unknown name throws IllegalArgumentException from Enum.valueOf.
        return TrackType.valueOf(token.trim().toUpperCase(Locale.US));
    }

    // builds a playlist from the four parallel track arrays; can be cancelled while it expands
    public static class PlaylistExpander {
        public String id;
        public String assetPath;
        public PlaylistExpandMode expandMode;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;
        public String artist, artwork, album, genre;

        private final String title;
        /**
         * Tracks gathered by addTracks and copied into the Playlist by build.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel set on one thread is seen by the worker loop, and running by a
         * thread that polls isRunning.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * started and failed are set only by the worker addTracks; isPending stays true until that
         * method has begun.
         */
        private boolean started;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // reads the arrays and adds one track per entry, without expanding any
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            // Unlike the other addTracks, this one leaves started and running untouched and keeps
            // PLAYLIST entries unexpanded.
            for (AudioItem item : toItems(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId))) {
                items.add(item);
            }
            return this;
        }

        // adds one track per entry, replacing each remote playlist by the tracks it lists;
        // runs on a worker thread
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (AudioItem item : toItems(files, titles, descriptions, trackTypes)) {
                    // Cancel is checked before each entry, so a cancelled run keeps the tracks
                    // added so far; fetchM3u also stops reading its lines.
                    if (cancelled) {
                        break;
                    }
                    if (item.trackType == TrackType.PLAYLIST) {
                        // Each remote playlist entry is replaced where it stands by all the tracks
                        // it lists, keeping the overall order.
                        items.addAll(fetchM3u(item.uri));
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot expand playlist", e);
                failed = true;
            } finally {
                // running is cleared in finally, so it turns false even when an unchecked
                // exception leaves the method.
                running = false;
            }
            return this;
        }

        // null when the expansion failed
        public Playlist build() {
            // A cancelled run is not a failure, so build returns the tracks gathered before the
            // cancel.
            if (failed) {
                return null;
            }
            // The new playlist starts with no current track and no shuffle order, in its own list
            // holding the same AudioItem objects.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = assetPath;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                // Missing titles or descriptions become "", while trackTypes must have an entry
                // for every file, or the lookup throws ArrayIndexOutOfBoundsException.
                item.title = i < titles.length ? titles[i] : "";
                item.description = i < descriptions.length ? descriptions[i] : "";
                item.trackType = parseType(trackTypes[i]);
                result.add(item);
            }
            return result;
        }

        // an M3U file: one URL a line, each optionally preceded by "#EXTINF:<seconds>,<title>"
        private List<AudioItem> fetchM3u(String url) throws IOException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Only 200 is accepted; any other status, 204 or 206 included, fails the
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = "";
                String line;
                // A cancel stops reading after the current line, and the tracks found so far are
                // returned.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For "#EXTINF:215,Artist - Song" the title is "Artist - Song"; it is held
                        // for the next URL line only.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem item = new AudioItem();
                        item.uri = new URL(new URL(url), line).toString();
                        item.title = title;
                        item.description = "";
                        item.trackType = TrackType.FILE;
                        result.add(item);
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }
    }

    // reads and writes a playlist as a JSON file in the app's files
    public static class PlaylistFile {
        public enum FileMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * A cancel is an assignment of CANCELLED to this field; volatile lets the reading or
         * writing thread see it, and setMode then never replaces it.
         */
        public volatile FileMode mode = FileMode.IDLE;
        // when the file was saved, in ms since the epoch
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and needed by read, so open must come first; read before open throws
         * NullPointerException.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // reads the file and its header; FileNotFoundException when there is none
        public void open(Context context, String fileName) throws IOException {
            // The mode stays READING after a successful open; read moves it to DONE.
            setMode(FileMode.READING);
            try {
                FileInputStream in = context.openFileInput(fileName);
                try {
                    // The whole file is parsed at once; a file without a timestamp key throws
                    // JSONException, which becomes an IOException with mode FAILED.
                    json = new JSONObject(readAll(in));
                    timestamp = json.getLong("timestamp");
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                setMode(FileMode.FAILED);
                throw new IOException("not a playlist file: " + fileName, e);
            } catch (IOException e) {
                setMode(FileMode.FAILED);
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                JSONObject source = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // optString with a null fallback gives null for keys that save left out because
                // their value was null.
                result.id = source.optString("id", null);
                result.title = source.optString("title", null);
                result.folder = source.optString("folder", null);
                result.artist = source.optString("artist", null);
                result.artwork = source.optString("artwork", null);
                result.album = source.optString("album", null);
                result.genre = source.optString("genre", null);
                if (source.has("repeatMode")) {
                    // An unknown enum name throws IllegalArgumentException, caught below and
                    // reported as a malformed file.
                    result.repeatMode = RepeatMode.valueOf(source.getString("repeatMode"));
                }
                if (source.has("playbackOrder")) {
                    result.playbackOrder = PlaybackOrder.valueOf(source.getString("playbackOrder"));
                }
                JSONArray tracks = source.getJSONArray("tracks");
                // A cancel ends the loop early, and the playlist read so far is still returned
                // with mode left CANCELLED.
                for (int i = 0; i < tracks.length() && mode != FileMode.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.uri = track.optString("uri", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // trackType is the only track key that must be present; a missing one throws
                    // JSONException.
                    item.trackType = TrackType.valueOf(track.getString("trackType"));
                    result.items.add(item);
                }
                setMode(FileMode.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setMode(FileMode.FAILED);
                throw new IOException("not a playlist file", e);
            }
        }

        // writes the playlist given to the constructor, stamped with the current time
        public void save(Context context, String fileName) throws IOException {
            setMode(FileMode.WRITING);
            try {
                JSONArray tracks = new JSONArray();
                // Needs the playlist passed to the constructor; a PlaylistFile made without one
                // can only open and read.
                for (AudioItem item : playlist.items) {
                    // org.json's put with a null value removes the key, so null fields are absent
                    // from the file.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("trackType", item.trackType.name()));
                }
                JSONObject source = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("artist", playlist.artist).put("artwork", playlist.artwork)
                        .put("album", playlist.album).put("genre", playlist.genre).put("tracks", tracks);
                if (playlist.repeatMode != null) {
                    source.put("repeatMode", playlist.repeatMode.name());
                }
                if (playlist.playbackOrder != null) {
                    source.put("playbackOrder", playlist.playbackOrder.name());
                }
                timestamp = System.currentTimeMillis();
                // The file holds {"timestamp": ms, "playlist": {..., "tracks": [...]}}, encoded as
                // UTF-8.
                byte[] data = new JSONObject().put("timestamp", timestamp).put("playlist", source).toString().getBytes("UTF-8");
                // The cancel check comes after encoding but before the file is opened, so a
                // cancelled save leaves any earlier file as it was.
                if (mode == FileMode.CANCELLED) {
                    throw new InterruptedIOException("save of " + fileName + " cancelled");
                }
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                setMode(FileMode.DONE);
            } catch (JSONException e) {
                setMode(FileMode.FAILED);
                throw new IOException("cannot write " + fileName, e);
            } catch (IOException e) {
                setMode(FileMode.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return mode == FileMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == FileMode.FAILED;
        }

        public boolean isReading() {
            return mode == FileMode.READING;
        }

        public boolean isWriting() {
            return mode == FileMode.WRITING;
        }

        // a cancel from the main thread is never overwritten
        private void setMode(FileMode newMode) {
            if (mode != FileMode.CANCELLED) {
                mode = newMode;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Bytes are gathered first and decoded once, so a UTF-8 character split across reads
            // is decoded whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
