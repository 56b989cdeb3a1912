/*
 * Robolectric tests for small helpers, checked by their observable results. They cover
 * RepeatingTask timing on the main looper and how AudioFocusManager maps focus codes to listener
 * callbacks. They also cover BoundedItemArray bounds and equality, and AspectRatioImageView
 * measurement from its aspectKeep attribute.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void repeatingTaskRunsEveryIntervalAfterStartUntilStopped() {
        final int[] runs = { 0 };
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        // A second start does not schedule a second run: only one run happens at 500 ms.
        task.start();
        // The first run comes at 500 ms (none at 499, one at 500), and the next 1000 ms adds two
        // more, giving 3.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(0, runs[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, runs[0]);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
        task.stop();
        // After stop, two more seconds add no runs.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
    }

    @Test
    public void audioFocusChangesMapToGainAndLossWithDucking() {
        final List<String> events = new ArrayList<String>();
        AudioFocusManager manager = new AudioFocusManager(RuntimeEnvironment.getApplication(), new AudioFocusListener() {
            @Override
            public void onFocusLost(boolean canDuck) {
                events.add("lost " + canDuck);
            }

            @Override
            public void onFocusGained() {
                events.add("gained");
            }
        });
        assertTrue(manager.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // GAIN gives gained. LOSS and LOSS_TRANSIENT both give lost false, CAN_DUCK gives lost
        // true, and GAIN_TRANSIENT adds nothing.
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertEquals("[gained, lost false, lost false, lost true]", events.toString());
        // A null focus request is reported as not granted.
        assertFalse(manager.requestFocusRequest(null));
    }

    @Test
    public void boundedItemArrayKeepsPutsWithinCapacityAndComparesBySlots() {
        BoundedItemArray array = new BoundedItemArray(5);
        TrackSlot slot = new TrackSlot();
        // With capacity 5, indexes 5 and -1 are ignored and size stays 0; putting at 3 makes size
        // 4, one past the highest index.
        array.put(5, slot);
        array.put(-1, slot);
        assertEquals(0, array.size);
        array.put(3, slot);
        assertEquals(4, array.size);
        assertSame(slot, array.get(3));
        assertNull(array.get(1));
        assertNull(array.get(4));
        // Putting null at 3 does not shrink the size.
        array.put(3, null);
        assertEquals(4, array.size);

        BoundedItemArray other = new BoundedItemArray(5);
        other.put(3, slot);
        // Equality and hash follow the slot contents: the arrays differ until slot 3 holds the
        // same item in both.
        assertNotEquals(array, other);
        array.put(3, slot);
        assertEquals(array, other);
        assertEquals(array.hashCode(), other.hashCode());

        // the pool's arrays hold the default ten slots
        BoundedItemArray pooled = (BoundedItemArray) new ItemArrayPool().create();
        pooled.put(9, slot);
        // Index 10 is outside the pooled array's capacity, so it is ignored and size stays 10.
        pooled.put(10, slot);
        assertEquals(10, pooled.size);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableKeepingItsShape() {
        // obtainStyledAttributes expects its attribute ids sorted in ascending order.
        int[] ids = R.styleable.AspectRatioImageView;
        for (int i = 1; i < ids.length; i++) {
            assertTrue(ids[i - 1] < ids[i]);
        }
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);

        AspectRatioImageView both = view("width|height");
        both.setImageDrawable(drawable);
        // The drawable is 200x100. Keeping both sides within 480x480 AT_MOST gives a width of 480
        // and a height of 480 / 2 = 240.
        both.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
        assertEquals(480, both.getMeasuredWidth());
        assertEquals(240, both.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        height.setImageDrawable(drawable);
        // Height is fixed at exactly 300, so the 2:1 shape gives a width of 600, which fits within
        // 1000.
        height.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());
    }

    /**
     * Builds a view whose aspectKeep attribute holds the given flag string, such as "height" or
     * "width|height".
     */
    private static AspectRatioImageView view(String keep) {
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectKeep, keep).build());
    }
}
