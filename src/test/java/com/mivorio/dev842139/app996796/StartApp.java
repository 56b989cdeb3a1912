package com.mivorio.dev842139.app996796;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the app from its launcher intent and writes
 * target/screens/StartActivity.png; with -Dscreen=ClassName it taps that screen on the start
 * screen and writes target/screens/ClassName.png too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StartActivity start = StartActivityTest.launch();
        write(start, "StartActivity");
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        String[] classNames = start.getResources().getStringArray(R.array.activity_000_classes);
        int position = Arrays.asList(classNames).indexOf(getClass().getPackage().getName() + "." + screen);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(start).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT, "3,1,7,100,5,128,Loopback Song");
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // as on a device: the player and cache services are bound and started on real instances
            Intent player = new Intent(app, AudioService.class);
            Intent cache = new Intent(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    player.getComponent(), service(AudioService.class, null).onBind(player));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                    cache.getComponent(), service(AudioCacheService.class, null).onBind(cache));
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            runServices(app, 3000);
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            write(activity, screen);
        } finally {
            server.stop();
        }
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    // one instance of each service class, created on first use and given each started intent
    @SuppressWarnings("unchecked")
    private Service service(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        if (intent != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
        return controller.get();
    }

    // runs the started services (their workers on their own threads) until none was started for a second
    @SuppressWarnings("unchecked")
    private void runServices(Application app, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists binds as starts too; the cache service is bound with no action
            if (started != null && started.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;
            }
            if (started != null) {
                service((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started);
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
    }

    static void write(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
