package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs of an audio screen, each tried from the start screen on the playlist that ships with
 * it. A subclass names the screen; the rest is read from the screen's own arrays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    static final String P = "com.mivorio.dev842139.app996796.";
    private static MediaServer server;

    private final Class<? extends Activity> screen;
    Host host;
    Activity activity;
    RecyclerView list;

    protected AudioScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @BeforeClass
    public static void serve() throws Exception {
        server = serveMedia();
    }

    @AfterClass
    public static void stopServing() {
        server.stop();
    }

    // the stand-in server of the playlists' remote entries; another test run on this machine may
    // hold its port for a while
    static MediaServer serveMedia() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                MediaServer media = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT, "3,1,7,100,5,128,Loopback Song");
                media.start();
                return media;
            } catch (BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void open() {
        host = new Host();
        show(host.open(screen));
    }

    @After
    public void close() {
        host.close();
    }

    private void show(Activity shown) {
        activity = shown;
        list = (RecyclerView) shown.findViewById(R.id.recycler);
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName()));
    }

    AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    // the first row of that type
    int row(TrackType type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    // the row's view, laid out as on screen
    View rowView(int index) {
        list.scrollToPosition(index);
        host.settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        return holder.itemView;
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsThePlaylistAndATapPlaysARow() {
        // every entry of the arrays is a row in its order; a remote playlist gives its tracks instead
        String[] titles = array("titles");
        String[] types = array("types");
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(text(rowView(i), R.id.title));
        }
        int next = 0;
        int kept = 0;
        for (int i = 0; i < titles.length; i++) {
            if (!TrackType.PLAYLIST.name().equals(types[i])) {
                int at = shown.indexOf(titles[i]);
                assertTrue(titles[i] + " in " + shown, at >= next);
                next = at + 1;
                kept++;
            }
        }
        assertEquals(Arrays.asList(types).contains(TrackType.PLAYLIST.name()), shown.size() > kept);

        int file = row(TrackType.FILE);
        rowView(file).performClick();
        host.settle();
        assertTrue(host.player.isPlaying());
        assertEquals(item(file).uri, host.player.getCurrentItem().uri);
        assertEquals(host.player.getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    /**
     * The app's services as Android runs them: the audio and cache services are created and their
     * binders handed to bindService; every started service gets onStartCommand, an IntentService's
     * work runs on its own worker thread; AsyncTasks run on a background executor. settle() runs
     * all of that, and the main looper, until nothing is left.
     */
    static final class Host {
        final Application app = RuntimeEnvironment.getApplication();
        final PausedExecutorService tasks = new PausedExecutorService();
        final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
        final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
        final AudioService player;
        final AudioCacheService cache;
        private int startId;

        Host() {
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // the cache index registry is static, so it would outlive the test's files
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
            player = (AudioService) bind(AudioService.class, null);
            cache = (AudioCacheService) bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        }

        // hands the service's binder to bindService calls with that intent, or with any other when null
        private Service bind(Class<? extends Service> type, Intent intent) {
            Service service = create(type);
            IBinder binder = service.onBind(intent != null ? intent : new Intent(app, type));
            ComponentName name = new ComponentName(app, type);
            if (intent == null) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            } else {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
            return service;
        }

        private Service create(Class<? extends Service> type) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            if (controller.get() instanceof IntentService) {
                // its work waits on the worker thread until settle() runs it
                shadowOf(worker(controller.get())).pause();
            }
            return controller.get();
        }

        // Robolectric lists the screens' bindService calls among the started services too
        private static boolean isBind(Intent intent) {
            String type = intent.getComponent().getClassName();
            return type.equals(AudioService.class.getName()) ? (P + "audio.action.START").equals(intent.getAction())
                    : type.equals(AudioCacheService.class.getName()) && intent.getAction() == null;
        }

        private static Looper worker(Service service) {
            return ReflectionHelpers.getField(service, "mServiceLooper");
        }

        // the screen launched as the start screen launches it, once the app has settled
        Activity open(Class<? extends Activity> type) {
            StartActivity start = StartActivityTest.launch();
            String[] names = start.getResources().getStringArray(R.array.activity_000_classes);
            int position = Arrays.asList(names).indexOf(type.getName());
            ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(null, position, position);
            screens.add(Robolectric.buildActivity(type, shadowOf(start).getNextStartedActivity()).setup());
            settle();
            return screens.get(screens.size() - 1).get();
        }

        @SuppressWarnings("unchecked")
        void settle() {
            for (int round = 0; round < 100; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean busy = tasks.runAll() > 0;
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                    ServiceController<Service> controller = (ServiceController<Service>) services.get(intent.getComponent().getClassName());
                    if (controller == null) {
                        try {
                            create((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                        } catch (ClassNotFoundException e) {
                            throw new AssertionError(e);
                        }
                        controller = (ServiceController<Service>) services.get(intent.getComponent().getClassName());
                    }
                    if (isBind(intent)) {
                        continue;
                    }
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
                for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                    ServiceController<? extends Service> controller = it.next();
                    if (controller.get() instanceof IntentService) {
                        if (!shadowOf(worker(controller.get())).isIdle()) {
                            shadowOf(worker(controller.get())).idle();
                            busy = true;
                        }
                        // an IntentService stops itself once its work is done
                        if (shadowOf(controller.get()).isStoppedBySelf()) {
                            controller.destroy();
                            it.remove();
                        }
                    }
                }
                if (!busy) {
                    return;
                }
            }
            fail("the app does not settle");
        }

        void close() {
            for (ActivityController<? extends Activity> controller : screens) {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
        }
    }
}
