/*
 * Plays one Playlist through a single MediaPlayer. A PLAY command, a completion, PREVIOUS or NEXT
 * leads to playTrack, which picks an asset, a downloaded cache file or the network URL and calls
 * prepareAsync. onPrepared then starts playback unless a pause came first. State, track, position
 * and error changes go out as local broadcasts carrying CATEGORY_DEFAULT. Playlist managers call
 * the static methods from worker threads, and those pass the playlist to the live instance on the
 * main thread.
 */
package com.mivorio.dev842139.app996796;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

// plays a playlist's tracks with one MediaPlayer; bound by the screens, started with the
// play / pause / stop / previous / next actions, and reports by local broadcast
public class AudioService extends Service {
    // mixed case: screens call valueOf with the broadcast state name
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE_PREFIX = "com.mivorio.dev842139.app996796.";
    private static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE_PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE_PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Ducking drops both channels to one fifth of full volume; startPlayer and onFocusGained
     * restore 1.
     */
    private static final float DUCK_VOLUME = 0.2f;
    // the cache index file every screen opens
    private static final String CACHE_FILE = "audio_cache.dat";

    // the running service, for the playlist managers' static calls
    private static volatile AudioService instance;

    // the position in ms to start the next loaded track at
    public int resumePosition;

    private MediaPlayer player;
    private AudioFocusManager focusManager;
    private RepeatingTask positionTask;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    // the track in the player; stays when the playlist is replaced
    private AudioItem currentItem;
    // the remote track in the player comes from the network, not from the cache
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next reset in playTrack or stop; while false, duration
     * and position read -1 and seeks are deferred.
     */
    private boolean prepared;
    /**
     * The next onPrepared consumes it and sets it back to true.
     */
    private boolean resumeOnLoad = true;
    /**
     * Marks a pause caused by focus loss, so that regaining focus resumes only that pause and
     * never one the user asked for.
     */
    private boolean pausedByFocusLoss;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from the bind or start intent, and kept when the extra is absent; every STATE_CHANGED
     * broadcast echoes it.
     */
    private int playerType;

    // a PLAY of a playlist the service does not hold yet, waiting for its manager's load
    private String pendingPlaylistId;
    /**
     * Used once the pending playlist arrives; the title also names the error when it does not
     * arrive.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * adopt fills it when a fresh load carries pendingPlaylistId; the load receiver reads it to
     * choose between playing and failing.
     */
    private Playlist loadedPlaylist;
    /**
     * At most one load request is listened for at a time; null when none is pending.
     */
    private BroadcastReceiver loadReceiver;

    // called on a manager's worker thread after a fresh file load
    public static void onPlaylistLoaded(Playlist playlist) {
        postAdopt(playlist, true);
    }

    // called on a manager's worker thread with the expanded playlist
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        postAdopt(expandedPlaylist, false);
    }

    private static void postAdopt(final Playlist newPlaylist, final boolean loaded) {
        if (newPlaylist == null) {
            return;
        }
        // Posting moves adopt onto the main thread, where onStartCommand and the player callbacks
        // run, so the playlist and pending fields are not changed from two threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the post runs, not when it was queued; a service destroyed
                // in between receives nothing.
                AudioService service = instance;
                if (service != null) {
                    service.adopt(newPlaylist, loaded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Seeking before startPlayer makes playback begin at the kept position:
                // resumePosition 30000 starts 30 s in, unless setResumeOnLoad(false) was called.
                if (resumeOnLoad && resumePosition > 0) {
                    mp.seekTo(resumePosition);
                }
                // both apply to one load only
                resumePosition = 0;
                resumeOnLoad = true;
                // a pause while preparing leaves the track prepared but paused
                if (state == PlaybackState.Preparing) {
                    startPlayer();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After completion the player stays prepared, so start replays the same track from
                // the beginning without a new load.
                if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                    mp.start();
                } else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    // playlist.next decides whether there is a following track; without one the
                    // service stops.
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(trackText(currentItem));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        focusManager = new AudioFocusManager(this, new AudioFocusListener() {
            @Override
            public void onFocusLost(boolean canDuck) {
                // Ducking applies only while Playing; a duckable loss during Preparing falls
                // through to the pause branch.
                if (canDuck && state == PlaybackState.Playing) {
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                } else if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                    pause();
                    pausedByFocusLoss = true;
                }
            }

            @Override
            public void onFocusGained() {
                player.setVolume(1f, 1f);
                // A stop or track change since the loss means the state is no longer Paused, so
                // nothing is resumed and the flag is just cleared.
                if (pausedByFocusLoss && state == PlaybackState.Paused) {
                    resume();
                }
                pausedByFocusLoss = false;
            }
        });
        positionTask = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                broadcastPosition(getCurrentPosition());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlist posts still queued on the main thread find no service.
        instance = null;
        positionTask.stop();
        focusManager.abandonFocus();
        player.release();
        unregisterLoadReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one without an action, does nothing; with START_NOT_STICKY the system
        // does not restart the service with a null intent after killing it.
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The load path needs both a load intent and an id, and a held playlist that is absent
            // or different; otherwise the held playlist is played directly.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(loadIntent, playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE));
            } else {
                // A missing TRACK_INDEX gives -1, which play treats as invalid.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
            // An explicit pause clears the focus flag, so a later focus gain will not start
            // playback.
            pausedByFocusLoss = false;
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A track is loaded only if the playlist actually moved.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // false: the next loaded track starts at 0 whatever resumePosition holds
    public void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // the track comes from the network rather than from the APK or the cache
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote() && streaming;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    // before the track is prepared the position is kept for the load
    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
            broadcastPosition(positionMs);
        } else {
            resumePosition = positionMs;
        }
    }

    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        return trackText(currentItem);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field covers a null playlist or a null mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null && playlist.playbackOrder != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // plays the track at index, or the current one for an invalid index; the track in the player
    // goes on (or resumes when paused)
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: an index of -1 is replaced by the current index; if that is invalid too, next
        // must pick one or play gives up.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.next(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        // The track already loaded is never restarted: only the index is updated, and a Paused
        // track resumes, while Playing or Preparing go on as they are.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Cleared before reset, so duration and position read -1 until the new track is prepared.
        prepared = false;
        positionTask.stop();
        // reset returns the player to the Idle state that setDataSource requires, whatever state
        // the last track left it in.
        player.reset();
        try {
            if (item.isAsset()) {
                // Example: folder "tours" and uri "a.mp3" open asset "tours/a.mp3"; an empty
                // folder uses the uri as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns; a missing asset
                    // throws in openFd and leads to fail.
                    fd.close();
                }
            } else {
                // a remote file downloaded into the shared cache index plays from the device
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // Streams when the shared index is not registered, when the uri is not marked
                // downloaded, or when the recorded path is not an existing file, so a deleted
                // download falls back to the network.
                streaming = cache == null || !cache.isDownloaded(item.uri) || !new File(cache.getPath(item.uri)).isFile();
                player.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
            }
        } catch (IOException e) {
            fail(trackText(item));
            return;
        }
        // onPrepared arrives later on the main looper, so the state set just below is already
        // Preparing when it checks.
        player.prepareAsync();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Going foreground again on each track keeps the notification's text current.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void startPlayer() {
        focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // Full volume undoes any ducking left from an earlier loss.
        player.setVolume(1f, 1f);
        player.start();
        positionTask.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            // Not yet prepared: Preparing lets onPrepared start the track when it arrives.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // From Preparing only the state changes, which keeps onPrepared from starting playback;
        // Paused and Stopped return untouched.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        positionTask.stop();
        setState(PlaybackState.Paused);
        stopForeground(false);
    }

    private void stop() {
        positionTask.stop();
        // Completion, fail and STOP all end here; the reset player stays usable for the next
        // playTrack.
        player.reset();
        prepared = false;
        pausedByFocusLoss = false;
        focusManager.abandonFocus();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void fail(String trackText) {
        broadcastError(trackText);
        stop();
    }

    private void broadcastError(String trackText) {
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.ERROR")
                .putExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, trackText)));
    }

    private static String trackText(AudioItem item) {
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    // a fresh copy of the playlist being played replaces it, at the track being played
    private void adopt(Playlist newPlaylist, boolean loaded) {
        // Only a fresh load, not an expansion, can satisfy the pending PLAY, and only for the id
        // it asked for.
        if (loaded && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            loadedPlaylist = newPlaylist;
        }
        // Only a different object for the same playlist replaces it, and the new copy's index is
        // moved to the track in the player.
        if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
            if (currentItem != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
            }
            playlist = newPlaylist;
        }
    }

    // asks the playlist's manager to load it, then plays the track once it is loaded
    private void loadAndPlay(PendingIntent loadIntent, String playlistId, int index, String managerPrefix, String title) {
        // Cancels any earlier pending request, so only the latest PLAY is acted on.
        unregisterLoadReceiver();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        loadedPlaylist = null;
        // Example: prefix "m." listens for "m.broadcast.PLAYLIST_LOADED" and
        // "m.broadcast.PLAYLIST_NOT_LOADED"; the filter lists CATEGORY_DEFAULT so that intents
        // carrying that category can match.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the manager hands the playlist to onPlaylistLoaded before it broadcasts
                Playlist loaded = loadedPlaylist;
                String title = pendingTitle;
                int index = pendingTrackIndex;
                // The pending fields are read above because this call clears them.
                unregisterLoadReceiver();
                // Both actions are handled alike: what decides is whether adopt received the
                // playlist, not which broadcast came.
                if (loaded != null) {
                    playlist = loaded;
                    play(index);
                } else {
                    broadcastError(title != null ? title : "");
                }
            }
        };
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // The manager does the load; this method returns at once, and the receiver finishes
            // the PLAY.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never load, so the request is dropped and reported
            // under its title.
            unregisterLoadReceiver();
            broadcastError(title != null ? title : "");
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        // Clearing the id means a late load of the old playlist no longer counts as pending.
        pendingPlaylistId = null;
        pendingTitle = null;
        loadedPlaylist = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PACKAGE_PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int positionMs) {
        broadcast(new Intent(PACKAGE_PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", positionMs));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // From Android O a notification needs a channel; creating one with an existing id does not
        // add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .build();
    }
}
