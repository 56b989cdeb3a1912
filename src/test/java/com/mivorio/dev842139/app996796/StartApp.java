package com.mivorio.dev842139.app996796;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        bindRealServices(start.getApplication());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        write(activity, screen);
    }

    // Robolectric binds no service by itself: the screens get the app's own AudioService (any
    // other bind) and AudioCacheService, as on a device.
    static void bindRealServices(Application app) {
        Intent player = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                Robolectric.buildService(AudioService.class, player).create().get().onBind(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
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
