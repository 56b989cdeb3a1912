/*
 * Renders the app's screens to PNG files under Robolectric's native graphics. It draws the start
 * screen first. When the screen property names an activity class in this package, it also opens
 * that class through AudioScreenTest's host with a MediaServer running, and draws it too. write
 * lays each window's decor view out at a fixed 1080 by 1920 before drawing it.
 */
package com.mivorio.dev842139.app996796;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        // the screen with the app's services running, as AudioScreenTest runs them
        MediaServer server = AudioScreenTest.serveMedia();
        AudioScreenTest.Host host = new AudioScreenTest.Host();
        try {
            Activity activity = host.open(type);
            // Advances the main looper's clock by two seconds and runs what comes due, so delayed
            // posts appear in the picture.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            write(activity, screen);
        } finally {
            // Runs even when open or write throws, closing the host before the server it plays
            // from is stopped.
            host.close();
            server.stop();
        }
    }

    static void write(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the full 1080x1920 size whatever the layout asks; measure must
        // precede layout, and layout precede draw, or the view draws with no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        // The result of mkdirs is ignored, so an existing folder is fine; an unwritable one fails
        // at FileOutputStream instead.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
