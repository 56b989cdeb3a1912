/*
 * Drives AudioCacheService under Robolectric against a local MediaServer that serves three
 * 4096-byte files. Each test calls onStartCommand directly and takes the worker intents the
 * service starts from the shadow application with started. It runs each worker's onHandleIntent on
 * the test thread with run, then reads the local broadcasts the receiver collected. The index file
 * is chosen with setCurrentFile before any work, and every service made during a test is destroyed
 * afterwards.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by the action, broadcast and extra names the tests build.
     */
    static final String P = "com.mivorio.dev842139.app996796.";
    /**
     * Points at the server that serve starts, on the same port.
     */
    static final String BASE = "http://localhost:" + (MediaServer.PORT + 12) + "/";
    static MediaServer server;

    Application app;
    AudioCacheService service;
    /**
     * Every matching local broadcast, in arrival order; broadcast() searches it, and tests clear
     * it before a second round.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    // LocalBroadcastManager's instance outlives a test, so every service made is destroyed after it
    final List<ServiceController<AudioCacheService>> services = new ArrayList<ServiceController<AudioCacheService>>();

    @BeforeClass
    public static void serve() throws Exception {
        File folder = Files.createTempDirectory("cache-media").toFile();
        // All three files are 4096 zero bytes, since the tests check only lengths; missing.mp3 is
        // left out so that asking for it fails.
        byte[] audio = new byte[4096];
        for (String name : new String[] {"x.mp3", "stream.mp3", "page.html"}) {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(audio);
            out.close();
        }
        server = new MediaServer(folder, MediaServer.PORT + 12, "");
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted, so the code under test sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One filter for the six AudioCache broadcast actions, built by filter so that it also
        // lists CATEGORY_DEFAULT.
        IntentFilter filter = filter(P + "AudioCache.broadcast.DOWNLOADING");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        // Unregistered before the services are destroyed, so their final broadcasts are not
        // collected.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    AudioCacheService newService() {
        // Kept in services so that tearDown destroys it; only create is run, not onStartCommand.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    // the next started service of that class, skipping others
    Intent started(Class<?> type) {
        // Idling first runs the posted main-thread work, so the starts it requests are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Each intent looked at is taken off the shadow's queue, so skipped ones are gone for
        // later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        // Throws when the queue runs out, which is how tests assert that a start happened.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    // runs a worker service on the intent it was started with
    void run(Class<? extends IntentService> type, Intent intent) {
        // onHandleIntent runs synchronously here, not on the IntentService thread, and idling then
        // delivers what it posted to the main thread.
        handle(Robolectric.buildService(type, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // onHandleIntent is protected: callable here only through the subclasses of this package
    static void handle(IntentService worker, Intent intent) {
        // Any type other than the first three falls to the AudioCacheUpdater cast and throws
        // ClassCastException.
        if (worker instanceof FileDownloader) {
            ((FileDownloader) worker).onHandleIntent(intent);
        } else if (worker instanceof AudioCacheSaver) {
            ((AudioCacheSaver) worker).onHandleIntent(intent);
        } else if (worker instanceof AudioCacheLoader) {
            ((AudioCacheLoader) worker).onHandleIntent(intent);
        } else {
            ((AudioCacheUpdater) worker).onHandleIntent(intent);
        }
    }

    Intent broadcast(String action) {
        // Returns the first match or null, so a second round needs the list cleared first.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each 20 ms sleep and idles the main looper every round,
        // failing after five seconds.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    Intent download(String uri, boolean autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        // The PLAY intent is what the service sends after an autoplay download, and tests look for
        // it as a started AudioCacheService intent.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7,
                new Intent("PLAY", null, app, AudioCacheService.class), 0));
        // Called directly with start id 1, and the FileDownloader intent the service then starts
        // is returned for run.
        service.onStartCommand(intent, 0, 1);
        return started(FileDownloader.class);
    }

    @Test
    public void downloadsIntoTheCacheThenReportsItAlreadyThere() {
        // Picks the index file that the downloads below are recorded in.
        service.setCurrentFile("dl.dat");
        String uri = BASE + "x.mp3";
        final Notification[] progress = new Notification[1];
        // Grabs the posted notification on every PROGRESS broadcast, so progress[0] ends up as the
        // last one shown.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        run(FileDownloader.class, download(uri, true));

        String path = broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // The same target path is announced when the download starts and when it ends.
        assertEquals(path, broadcast("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertEquals(4096, new File(path).length());
        assertTrue(service.isCached(uri));
        assertEquals(new File(path).getName(), service.getCacheItem(uri).fileName);
        // download was asked with autoplay, so the PLAY PendingIntent was sent.
        assertEquals("PLAY", started(AudioCacheService.class).getAction());
        assertEquals(4096, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service leaves the foreground once its download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // A second request for the same uri, without autoplay, should be answered from the cache
        // alone.
        Intent again = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        again.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(again, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No DOWNLOADING broadcast means no new download was started.
        assertNull(broadcast("DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadLeavingNoFile() throws Exception {
        service.setCurrentFile("cancel.dat");
        // The transfer must still be running when cancelDownload is called, so the test waits for
        // DOWNLOADING first.
        String uri = BASE + "stream";
        Intent request = download(uri, false);
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create();
        FileDownloader downloader = controller.get();
        // the downloader's own queue, held until idled
        Looper queue = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // With the looper paused, intents passed to onStartCommand below are queued but not
        // handled while the worker thread downloads.
        shadowOf(queue).pause();
        // The first download runs on its own thread, so the test can cancel it mid-transfer.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        await(() -> service.getCacheItem(uri).state == CacheItem.CacheItemState.DOWNLOADING);

        // a cancel older than the download is passed over, and is no request of its own
        Intent stale = new Intent(FileDownloader.ACTION_CANCEL).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 1L);
        downloader.onStartCommand(stale, 0, 2);
        downloader.onHandleIntent(stale);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, service.getCacheItem(uri).state);

        // a download queued behind the cancelled one still runs
        String next = BASE + "x.mp3";
        // Queued behind the running download while the looper is paused.
        downloader.onStartCommand(download(next, false), 0, 3);
        service.cancelDownload(uri);
        // Delivers the FileDownloader start that cancelDownload requested.
        downloader.onStartCommand(started(FileDownloader.class), 0, 4);
        // as Android does, a service that stopped itself is destroyed, and its queue with it
        if (shadowOf(downloader).isStoppedBySelf()) {
            controller.destroy();
        }
        // Waits up to five seconds for the cancelled transfer's thread to return.
        worker.join(5000);
        // Idling the held queue and then the main looper lets the queued work and its broadcasts
        // finish before the checks.
        shadowOf(queue).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isCached(next));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(worker.isAlive());
        // The cancelled entry keeps its record with state CANCELLED, but neither its file nor its
        // .part file remains.
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getCacheItem(uri).state);
        String path = service.getCachePath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertEquals(next, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        service.setCurrentFile("delete.dat");
        String uri = BASE + "x.mp3";
        run(FileDownloader.class, download(uri, false));
        // Recorded before DELETE, so that the removed file can be checked by its path.
        String path = service.getCachePath(uri);

        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(delete, 0, 2);
        // Polled with await for up to five seconds rather than idled once.
        await(() -> broadcast("DELETED") != null);
        assertEquals(path, broadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void broadcastsDownloadErrorsWithTheirMessage() {
        service.setCurrentFile("error.dat");
        // missing.mp3 was never created, so the server answers 404, and page.html is rejected for
        // its text/html type; each message must name its reason.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            broadcasts.clear();
            String uri = BASE + name;
            run(FileDownloader.class, download(uri, false));
            Intent error = broadcast("ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            // Uses the actual message as the failure text.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"),
                    error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheItemState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // a download that fails once another index is current still ends, and may be asked for again
        String uri = BASE + "missing.mp3";
        Intent request = download(uri, false);
        // The index is switched after the request was made but before the downloader runs.
        service.setCurrentFile("other.dat");
        run(FileDownloader.class, request);
        assertTrue(shadowOf(service).isForegroundStopped());
        // started inside download throws if no new FileDownloader starts, so this asserts that the
        // uri can be requested again.
        download(uri, false);
    }

    @Test
    public void savesTheIndexAndLoadsItInANewService() {
        String file = "saved.dat";
        service.setCurrentFile(file);
        // setCurrentFile starts a loader, which is run before any status is set.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        service.setItemStatus("a", CacheItem.CacheItemState.PAUSED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        service.onStartCommand(save, 0, 2);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        // SAVED carries the name of the index file that was written.
        assertEquals(file, broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        AudioCacheService.registerCache(file, null);
        AudioCacheService fresh = newService();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", file);
        // The new service must bring the saved state back from disk through its own loader run.
        fresh.onStartCommand(load, 0, 1);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        fresh.setCurrentFile(file);
        // Choosing the file it has just loaded starts nothing more.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheItemState.PAUSED, fresh.getCacheItem("a").state);
    }

    @Test
    public void switchesIndexFilesSavingTheOldOne() {
        // what was noted before any index was chosen goes into the first one
        service.setItemStatus("early", CacheItem.CacheItemState.PAUSED);
        service.setCurrentFile("one.dat");
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getCacheItem("early").state);
        service.setItemStatus("a", CacheItem.CacheItemState.STOPPED);
        // The loader start is taken off the queue but not run.
        started(AudioCacheLoader.class);
        service.setCurrentFile("two.dat");
        // Switching files starts a saver for one.dat, run here, and then a loader for two.dat.
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertTrue(app.getFileStreamPath("one.dat").exists());
        assertEquals("two.dat", started(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        // a belongs to one.dat's index, not to two.dat's.
        assertFalse(service.isTracked("a"));

        service.setCurrentFile("one.dat");
        // Switching back brings a back with its state.
        assertEquals(CacheItem.CacheItemState.STOPPED, service.getCacheItem("a").state);
    }

    @Test
    public void mergesAnOldIndexFileAndDeletesIt() throws Exception {
        // A separate index holding one STOPPED entry is written to legacy.dat, to be merged.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old", CacheItem.CacheItemState.STOPPED);
        old.save(app, "legacy.dat");
        service.setCurrentFile("merged.dat");
        started(AudioCacheLoader.class);
        service.setItemStatus("new", CacheItem.CacheItemState.PAUSED);

        // Merging starts a loader, and running it brings in old while new is kept.
        service.mergeAndDelete("legacy.dat");
        Intent li = started(AudioCacheLoader.class);
        run(AudioCacheLoader.class, li);
        assertEquals(CacheItem.CacheItemState.STOPPED, service.getCacheItem("old").state);
        assertEquals(CacheItem.CacheItemState.PAUSED, service.getCacheItem("new").state);
        // legacy.dat is deleted after the merge, and await allows that to happen later.
        await(() -> !app.getFileStreamPath("legacy.dat").exists());
        // Once the file is gone, a second merge starts no service.
        service.mergeAndDelete("legacy.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterMarksADownloadInTheIndexItStartedIn() throws Exception {
        service.setCurrentFile("first.dat");
        String uri = BASE + "x.mp3";
        // Started with first.dat current and autoplay on, then run after the switch to second.dat.
        Intent request = download(uri, true);
        service.setCurrentFile("second.dat");
        run(FileDownloader.class, request);

        // The download ended under another index, so an AudioCacheUpdater is started to record it;
        // it is run here.
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
        assertNotNull(broadcast("DOWNLOADED"));
        assertEquals("PLAY", started(AudioCacheService.class).getAction());
        // The download is not recorded in second.dat's index, which is the current one.
        assertFalse(service.isTracked(uri));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app, "first.dat");
        // first.dat, read back from disk, holds the finished download and its file.
        assertTrue(first.isDownloaded(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
