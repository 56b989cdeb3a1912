/*
 * Drives the playlist manager services directly and checks both the local broadcasts and the
 * stored status that each request produces. One receiver, registered before every test, collects
 * every manager broadcast for all seven screens. The handle and run helpers clear that list,
 * process one request or the queued ones, and then drain the main looper so posted broadcasts
 * arrive before they are read. A media server started once for the class serves the remote entries
 * that the EXPAND tests fetch.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Audio553812's manager through every action, and every manager through its start intents
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by every action, broadcast and extra name the managers use.
     */
    private static final String P = "com.mivorio.dev842139.app996796.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio553812_playlist.json";
    /**
     * Suffixes of the seven screens. Each has an Audio<suffix>_PlaylistManager class plus action,
     * broadcast and preference names built from the suffix.
     */
    private static final String[] SCREENS = {"553810", "553812", "553813", "553824", "553826", "553827", "553832"};
    /**
     * Static so that one server serves every test in the class: it starts before the first test
     * and stops after the last.
     */
    private static MediaServer server;

    private Application app;
    /**
     * Filled by the receiver registered in listen and cleared at the start of each request, so it
     * holds only that request's broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    // the arrays name http://localhost:8765/, so the stand-in listens on its own port
    @BeforeClass
    public static void startServer() throws Exception {
        // Serves MediaServer.FOLDER on MediaServer.PORT, the port that remote tracks in the screen
        // arrays point at; the third argument is passed through as given.
        server = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT, "1,1,1,1,1,1,x");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter takes the five broadcast names of every screen, 35 actions in all. A
        // broadcast sent under another screen's name is therefore still recorded and shows up in
        // the assertions.
        for (String screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + "Audio" + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static Intent action(String screen, String name, String file) {
        // For example, action("553812", "LOAD", FILE) gives the action ending
        // Audio553812.PlaylistManager.action.LOAD with FILENAME set; a null file still puts the
        // extra, with a null value.
        return new Intent(P + "Audio" + screen + ".PlaylistManager.action." + name).putExtra(EXTRA + "FILENAME", file);
    }

    private Audio553812_PlaylistManager manager() {
        // Each call gives a new service instance that is created but never started; requests are
        // handed to onHandleIntent directly.
        return Robolectric.buildService(Audio553812_PlaylistManager.class).create().get();
    }

    // runs one request and returns the broadcasts it sent
    private List<String> handle(Audio553812_PlaylistManager manager, Intent intent) {
        received.clear();
        // Calls the handler on the test thread, bypassing the service's queue; the idle after it
        // lets broadcasts posted to the main looper reach the receiver.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts();
    }

    // the broadcasts received, "ACTION_SUFFIX STATUS" each
    private List<String> broadcasts() {
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : received) {
            // Keeps only the text after the last dot, so an action ending broadcast.PLAYLIST_SAVED
            // becomes PLAYLIST_SAVED; a missing STATUS extra prints as "null".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            result.add(name + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return result;
    }

    private String storedStatus(String screen) {
        // Each screen's manager keeps its last status under the key STATUS, in a preferences file
        // named after that manager.
        return app.getSharedPreferences(P + "Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static Playlist playlist(String id, String... uris) {
        // Every track gets "t<i>" as both title and description and the type ASSET, so tracks
        // differ only by uri.
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            texts[i] = "t" + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander(id, "Title").addTracks(uris, texts, texts, types).build();
    }

    @Test
    public void savesAndLoadsWithTheAgeCheck() throws Exception {
        Audio553812_PlaylistManager manager = manager();
        // Nothing has yet been saved under FILE in this test, so the load reports NOT_FOUND rather
        // than an error.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager, action("553812", "LOAD", FILE)).toString());

        Audio553812_PlaylistManager.setCurrentPlaylist(playlist("Audio553812", "a.ogg", "b.ogg"));
        assertEquals("[PLAYLIST_SAVED null]", handle(manager, action("553812", "SAVE", FILE)).toString());
        assertEquals("SAVED", storedStatus("553812"));
        Audio553812_PlaylistManager.setCurrentPlaylist(null);

        // the default age limit is one day
        assertEquals("[PLAYLIST_LOADED null]", handle(manager, action("553812", "LOAD", FILE)).toString());
        // received still holds the load's single broadcast, whose PLAYLIST_ID must name the saved
        // playlist.
        assertEquals("Audio553812", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus("553812"));
        Playlist loaded = Audio553812_PlaylistManager.getCurrentPlaylist();
        assertEquals("b.ogg", loaded.getUri(1));

        // The sleep makes the file a few milliseconds old, so a one-millisecond age limit is
        // exceeded.
        Thread.sleep(5);
        Intent strict = action("553812", "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(manager, strict).toString());
        // a stale load keeps the last playlist; the load intent of the notification takes any age
        assertTrue(loaded.isSameInstance(Audio553812_PlaylistManager.getCurrentPlaylist()));
        // The same file that was just refused as stale loads when the request comes from
        // createLoadIntent.
        assertEquals("[PLAYLIST_LOADED null]", handle(manager, Audio553812_PlaylistManager.createLoadIntent(app, FILE)).toString());

        // an empty name, a broken file and a save with nothing to save are errors
        assertEquals("[ERROR ERROR_LOADING]", handle(manager, action("553812", "LOAD", "")).toString());
        // A file holding only "{" exists but cannot be parsed. It reports PLAYLIST_NOT_LOADED with
        // ERROR_LOADING, whereas the empty name above reports ERROR.
        OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{".getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(manager, action("553812", "LOAD", "broken.json")).toString());
        Audio553812_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR ERROR_SAVING]", handle(manager, action("553812", "SAVE", FILE)).toString());
    }

    @Test
    public void expandsTheScreenArraysOverLoopbackAndSaves() throws Exception {
        Audio553812_PlaylistManager manager = manager();
        // Starts with no tracks and only an artist; the expansion must keep the id and the artist
        // while building the tracks from the arrays.
        Playlist unexpanded = playlist("Audio553812");
        unexpanded.artist = "Artist";
        Audio553812_PlaylistManager.setCurrentPlaylist(unexpanded);
        Intent expand = action("553812", "EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio553812_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio553812_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio553812_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio553812_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, one request sends two broadcasts in this order: expanded,
        // then saved.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", handle(manager, expand).toString());
        assertEquals("SAVED", storedStatus("553812"));

        // the remote playlist is replaced by the two files it lists, with their titles
        Playlist expanded = Audio553812_PlaylistManager.getCurrentPlaylist();
        // Six entries result, counting the files that the remote playlist entry was replaced by.
        assertEquals(6, expanded.size());
        assertEquals("Audio553812", expanded.id);
        assertEquals("Artist", expanded.artist);
        // Asset entries carry their full folder path, because an expanded playlist has no folder.
        assertEquals("Audio553812/playlist_1/dawn.ogg", expanded.getUri(0));
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals("Harbour Horn", expanded.getItem(4).title);
        assertEquals("http://localhost:8765/whistle.mp3", expanded.getUri(5));
        assertEquals(TrackType.FILE, expanded.getItem(5).trackType);
        assertTrue(expanded.getItem(5).isCacheable());

        // what was saved loads back
        assertEquals("[PLAYLIST_LOADED null]", handle(manager, action("553812", "LOAD", FILE)).toString());
        assertEquals(6, Audio553812_PlaylistManager.getCurrentPlaylist().size());

        // a remote playlist that is not there fails the expansion; a cancelled one adds nothing
        String[] missing = {"http://localhost:" + MediaServer.PORT + "/none.m3u"};
        String[] type = {"PLAYLIST"};
        // A remote PLAYLIST entry the server cannot supply makes build return null, which is how a
        // failed expansion shows.
        assertNull(new Playlist.PlaylistExpander("p", "").addTracks(missing, missing, missing, type).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", "");
        // Cancelling before addTracks skips the remote entry, so build gives an empty playlist
        // rather than null.
        cancelled.cancel();
        assertEquals(0, cancelled.addTracks(missing, missing, missing, type).build().size());

        // with no playlist to expand there is nothing to rebuild
        Audio553812_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR ERROR_EXPANDING]", handle(manager, expand).toString());
    }

    @Test
    public void cancelStopsLaterRequestsWithOneBroadcastEach() {
        Audio553812_PlaylistManager manager = manager();
        Audio553812_PlaylistManager.setCurrentPlaylist(playlist("Audio553812", "a.ogg"));
        // The cancel goes through onStartCommand, the path a real start takes, and both requests
        // handled after it report a cancel.
        manager.onStartCommand(action("553812", "CANCEL", null), 0, 1);

        Intent expand = action("553812", "EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Only one broadcast is sent even though SAVE_AFTER_EXPANDING is set, because no save
        // follows a cancelled expansion.
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle(manager, expand).toString());
        assertEquals("CANCELLED_EXPANDING", storedStatus("553812"));
        assertEquals("[ERROR CANCELLED_LOADING]", handle(manager, action("553812", "LOAD", FILE)).toString());
        // The cancelled load leaves the one-track playlist that was set before it.
        assertEquals(1, Audio553812_PlaylistManager.getCurrentPlaylist().size());
    }

    // the manager of that screen, as the screens start it, with its worker held until idled
    private static ServiceController<? extends Service> start(String screen) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(P + "Audio" + screen + "_PlaylistManager");
        ServiceController<? extends Service> manager = Robolectric.buildService(type).create();
        // Pausing the worker looper holds queued requests until run idles it, which lets several
        // start commands be queued first.
        shadowOf(worker(manager)).pause();
        return manager;
    }

    private static Looper worker(ServiceController<? extends Service> manager) {
        // Reads the service's worker looper from its field mServiceLooper by reflection.
        return ReflectionHelpers.getField(manager.get(), "mServiceLooper");
    }

    // runs what the manager has queued and returns the broadcasts it sent
    private List<String> run(ServiceController<? extends Service> manager) {
        received.clear();
        // The worker goes first, to handle the requests, then the main looper, to deliver the
        // broadcasts they posted.
        shadowOf(worker(manager)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts();
    }

    private int array(String screen, String name) {
        // Builds names such as Audio553812_track_files; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    @Test
    public void everyManagerLoadsAndExpandsThroughItsStartIntentAndThePlayerFollows() throws Exception {
        // One player outlives all the managers. Each screen's playlist is set on it before its
        // manager runs, so the check after EXPAND can see the player take the expanded list.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            // The file is written before the manager starts, so the LOAD finds a one-track
            // playlist.
            new Playlist.PlaylistFile(playlist("Audio" + screen, "x.ogg")).save(app, file);
            player.setPlaylist(playlist("Audio" + screen, "x.ogg"));
            ServiceController<? extends Service> manager = start(screen);
            manager.withIntent(action(screen, "LOAD", file)).startCommand(0, 1);
            assertEquals(screen, "[PLAYLIST_LOADED null]", run(manager).toString());
            assertEquals("Audio" + screen, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(file, received.get(0).getStringExtra(EXTRA + "FILENAME"));
            assertEquals("FRESH", storedStatus(screen));

            // the player takes the expanded playlist, as it took the loaded one
            manager.withIntent(action(screen, "EXPAND", file)
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))).startCommand(0, 2);
            assertEquals(screen, "[PLAYLIST_EXPANDED null]", run(manager).toString());
            // The player's first uri must equal the first entry of the screen's files array.
            assertEquals(app.getResources().getStringArray(array(screen, "files"))[0], player.getPlaylist().getUri(0));
            // Destroying the manager quits its worker, so the next screen starts with a fresh
            // manager.
            manager.destroy();
        }
    }

    @Test
    public void cancelReportsEveryQueuedRequestOfEveryManager() throws Exception {
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            new Playlist.PlaylistFile(playlist("Audio" + screen, "x.ogg")).save(app, file);
            // A first manager loads the file so that the playlist is current and the later EXPAND
            // has something to expand.
            ServiceController<? extends Service> loader = start(screen);
            loader.withIntent(action(screen, "LOAD", file)).startCommand(0, 1);
            run(loader);
            loader.destroy();
            ServiceController<? extends Service> manager = start(screen);
            manager.withIntent(action(screen, "LOAD", file)).startCommand(0, 1);
            manager.withIntent(action(screen, "LOAD", file)).startCommand(0, 2);
            // The cancel is the third of four queued commands; with the worker paused, none of
            // them has run yet.
            manager.withIntent(action(screen, "CANCEL", null)).startCommand(0, 3);
            // an expand of the loaded playlist reports the cancel alone
            manager.withIntent(action(screen, "EXPAND", file)).startCommand(0, 4);
            // as Android does, a service that stopped itself is destroyed, and its worker quits
            if (shadowOf(manager.get()).isStoppedBySelf()) {
                manager.destroy();
            }
            // Four commands give three broadcasts: the two loads and the expand each report a
            // cancel, and the cancel itself adds none.
            assertEquals(screen, "[ERROR CANCELLED_LOADING, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", run(manager).toString());
            assertEquals("CANCELLED_EXPANDING", storedStatus(screen));
        }
    }
}
