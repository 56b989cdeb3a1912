/*
 * Robolectric tests that drive AudioService through start-command intents and direct calls, then
 * check the local broadcasts it sends, the shadow MediaPlayer it creates and how it handles
 * playlists. setUp registers every test track with a 10000 ms duration and routes the service's
 * broadcasts into a list. It also captures the shadow of each new player and binds once to get the
 * service instance. send() delivers an action and idles the main looper so queued work has run
 * before any assertion. sent() drains the collected broadcasts, so each check sees only what
 * happened since the previous call.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast names; sent() strips it back
     * off.
     */
    private static final String P = "com.mivorio.dev842139.app996796.";
    /**
     * Streaming base: a track named "a" plays from URL + "a.mp3".
     */
    private static final String URL = "http://localhost:" + MediaServer.PORT + "/";
    private static final String[] NAMES = {"a", "b", "c"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied by every sent() call.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Overwritten by the create listener whenever the service builds a new MediaPlayer, so it
     * always refers to the newest player.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        for (String name : NAMES) {
            // MediaInfo(10000, 0) gives each stream a 10000 ms duration and no preparation delay,
            // so preparing completes within a single looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name + ".mp3"), new MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent filter only matches when every category on the intent is also in the filter,
        // so broadcasts carrying CATEGORY_DEFAULT would not arrive without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        // create() runs onCreate. The START intent with PLAYER_TYPE 0 is then passed to onBind,
        // and the instance under test comes out of the binder's serviceReference.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).serviceReference.get();
    }

    /**
     * Names already ending in ".mp3" are kept as they are and typed ASSET. Others become stream
     * URLs typed FILE: "b" becomes URL + "b.mp3" (FILE), while "missing.mp3" stays "missing.mp3"
     * (ASSET).
     */
    private static Playlist playlist(String id, String... names) {
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = names[i].endsWith(".mp3") ? names[i] : URL + names[i] + ".mp3";
            types[i] = names[i].endsWith(".mp3") ? "ASSET" : "FILE";
        }
        return new Playlist.PlaylistExpander(id, "t").addTracks(files, names, names, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
        // Idling after the command lets handlers posted by the service run, such as prepare
        // completion and the state broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    // the broadcasts since the last call, as "ACTION[=extra]"
    private List<String> sent() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Appends any present extras in the fixed order STATE, NOW_PLAYING_TEXT,
            // SEEK_POSITION, ERROR_MESSAGE, giving entries such as "STATE_CHANGED=Playing" or
            // "POSITION_CHANGED=4000".
            String name = intent.getAction().substring((P + "broadcast.").length());
            for (String extra : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    name += "=" + intent.getExtras().get(P + "extra." + extra);
                }
            }
            result.add(name);
        }
        broadcasts.clear();
        return result;
    }

    private String playing() {
        // Yields the current item's title only while the player's data source equals that item's
        // uri, so a player left on an older or different source reads as null.
        return player.getDataSource().equals(DataSource.toDataSource(service.getCurrentItem().uri)) ? service.getCurrentItem().title : null;
    }

    private void advance(int ms) {
        // Advances the fake clock, running delayed work such as periodic position updates and the
        // player's completion or scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseResumeSeekAndStopEachBroadcastTheirState() {
        service.setPlaylist(playlist("id", NAMES));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        play(1);
        // The expected order is Preparing, then the track change and its text, then Playing, all
        // produced by a single idle.
        assertEquals(Arrays.asList("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=b",
                "STATE_CHANGED=Playing"), sent());
        assertEquals("b", playing());
        assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        advance(1000);
        // One second of playback is enough for a position broadcast carrying the current position.
        assertTrue(sent().contains("POSITION_CHANGED=" + service.getCurrentPosition()));
        service.seekTo(4000);
        // The seek result is only broadcast once the looper runs, hence the extra idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED=4000"), sent());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Paused"), sent());
        assertTrue(service.isPaused());
        // play of the paused track resumes it where it was
        play(1);
        assertEquals(Arrays.asList("STATE_CHANGED=Playing"), sent());
        // No time passed while paused, so the resumed position is exactly the 4000 ms seek target.
        assertEquals(4000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), sent());
        assertTrue(service.isStopped() && !service.isPrepared());
        // Once stopped, the service is no longer prepared and reports a duration of -1.
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // a new track starts at resumePosition unless told not to restore it
        service.resumePosition = 3000;
        play(0);
        assertEquals(3000, service.getCurrentPosition());
        service.resumePosition = 3000;
        service.setResumeOnLoad(false);
        play(2);
        // With resume-on-load turned off, the 3000 ms set just before is ignored and playback
        // starts at 0.
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        // The player opens the temp file path rather than the URL, so that path needs its own
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(10000, 0));
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(URL + "b.mp3", file.getAbsolutePath());
        cache.setDownloaded(URL + "b.mp3", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist("id", NAMES));
            play(1);
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
            assertTrue(service.isPlaying() && !service.isStreaming());
            play(0);
            assertTrue(service.isStreaming());
        } finally {
            // registerCache is static, so it is cleared in finally to keep the cache from leaking
            // into other tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
            file.delete();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = playlist("id", NAMES);
        service.setPlaylist(list);
        play(2);
        // With repeat off, next on the last track leaves "c" playing rather than wrapping.
        send(service.getNextAction(), -1);
        assertEquals("c", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("b", playing());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the playlist object itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        play(2);
        send(service.getNextAction(), -1);
        assertEquals("a", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("c", playing());

        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // The order is reshuffled after switching to SHUFFLE, and the service reads the order back
        // from the same playlist.
        list.shuffle();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        List<String> order = new ArrayList<String>();
        // Three nexts visit each track once, and the service's current item stays the playlist's
        // own item throughout.
        for (int i = 0; i < 3; i++) {
            order.add(playing());
            assertSame(service.getCurrentItem(), list.getCurrentItem());
            send(service.getNextAction(), -1);
        }
        assertEquals(3, new HashSet<String>(order).size());
        // With ALL_TRACKS still set, the third next returns to the first shuffled track, and
        // previous from there goes to the last one in the order.
        assertEquals(order.get(0), playing());
        send(service.getPreviousAction(), -1);
        assertEquals(order.get(2), playing());
    }

    @Test
    public void completionRepeatsTheTrackAdvancesAndStopsAtTheEnd() {
        Playlist list = playlist("id", NAMES);
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 10500 ms passes the 10000 ms end, so the track completes. ONE_TRACK restarts "b",
        // leaving it about 500 ms into the replay.
        advance(10500);
        assertEquals("b", playing());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // "b" is about 500 ms in, so it ends within these 10000 ms and playback moves on to "c".
        advance(10000);
        assertEquals("c", playing());
        // Drains earlier broadcasts so the check below sees only what the end of "c" sends.
        sent();
        // "c" is the last track and repeat is off, so its completion stops playback.
        advance(10500);
        assertTrue(service.isStopped());
        assertTrue(sent().contains("STATE_CHANGED=Stopped"));
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() {
        service.setPlaylist(playlist("id", NAMES));
        play(0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed when play requested focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking lowers the volume but keeps playing.
        assertTrue(player.getLeftVolume() < 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // a pause by the user is not undone by a later gain
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send(service.getPauseAction(), -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service.getStopAction(), -1);
        // Stopping abandons focus with the same listener it requested with.
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void errorsBroadcastTheTrackAndStop() {
        Playlist list = playlist("id", "missing.mp3", "b");
        // The error check below expects a message naming only the track title.
        list.folder = "Nowhere";
        service.setPlaylist(list);
        play(0);
        // A track that cannot be opened broadcasts the formatted error with its title, then
        // Stopped.
        assertEquals(Arrays.asList("ERROR=" + app.getString(R.string.unable_to_play_track, "missing.mp3"),
                "STATE_CHANGED=Stopped"), sent());

        MediaInfo failing = new MediaInfo(10000, 0);
        // Replaces b's media info from setUp with one that fails 500 ms into playback.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "b.mp3"), failing);
        play(1);
        // One second passes the 500 ms error offset.
        advance(1000);
        assertTrue(sent().contains("ERROR=" + app.getString(R.string.unable_to_play_track, "b")));
        assertTrue(service.isStopped());
    }

    @Test
    public void loadedPlaylistOfTheTrackPlayingIsAdopted() throws Exception {
        Playlist list = playlist("id", NAMES);
        service.setPlaylist(list);
        play(1);
        final Playlist reloaded = playlist("id", "b", "c", "a");
        final Playlist other = playlist("other", NAMES);
        // The static callbacks are called from another thread, and the playlist with a different
        // id is not adopted.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(other);
                AudioService.onPlaylistExpanded(reloaded);
            }
        });
        worker.start();
        worker.join();
        // Runs what the callbacks queued on the main looper before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        // "b" is first in the reloaded order, so the current index follows the playing track to 0
        // while playback continues.
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals("b", playing());
    }

    @Test
    public void playWithLoadIntentLoadsThePlaylistThenPlaysItsTrack() {
        service.setPlaylist(playlist("id", NAMES));
        play(0);
        String prefix = P + "Audio553812.PlaylistManager.";
        // Targets the manager service class by name, so the started service can be checked by
        // action.
        Intent load = new Intent(prefix + "action.LOAD").setClassName(app, P + "Audio553812_PlaylistManager");
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra(P + "extra.TITLE", "c")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(intent).startCommand(0, 2);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // what the manager does on its worker thread
        Playlist other = playlist("other", "x", "y", "c");
        AudioService.onPlaylistLoaded(other);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // After the loaded callback and PLAYLIST_LOADED, the service takes the new playlist and
        // plays "c", the track at index 2 with title "c".
        assertSame(other, service.getPlaylist());
        assertEquals("c", playing());
        assertTrue(service.isPlaying());

        // a load that finds no playlist reports the track
        controller.withIntent(intent.putExtra(P + "extra.PLAYLIST_ID", "third")).startCommand(0, 3);
        sent();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // PLAYLIST_NOT_LOADED yields an error naming the requested title, and the current playlist
        // is kept.
        assertTrue(sent().contains("ERROR=" + app.getString(R.string.unable_to_play_track, "c")));
        assertSame(other, service.getPlaylist());
    }
}
