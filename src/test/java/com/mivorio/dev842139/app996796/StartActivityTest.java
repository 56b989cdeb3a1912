/*
 * Checks the start screen and the round trip into one of the screens it opens. launch builds
 * StartActivity with the package's launch intent and takes it through setup;
 * MivorioApplicationTest reuses it to count launches for the rate prompt. The test expects eight
 * entries in the order of the titles array, with the website screen's title at position 7. Tapping
 * that entry must open Website753707, whose action bar shows Up and leads back to StartActivity.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    static StartActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(StartActivity.class, launch).setup().get();
    }

    @Test
    public void listsEveryScreenByTitleAndOpensTheTappedOneWhoseUpComesBack() {
        StartActivity activity = launch();
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(8, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        // The eighth entry shows the website screen's title, which the loop above also requires to
        // equal titles[7].
        assertEquals(activity.getString(R.string.Website753707_activity_title), list.getAdapter().getItem(7));

        // Clicks position 7, the last entry; no row view is passed, so null stands in its place.
        list.performItemClick(null, 7, 7);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website753707.class.getName(), opened.getComponent().getClassName());

        // the screen shows its title with Up, which returns to the start screen
        Website753707 screen = Robolectric.buildActivity(Website753707.class, opened).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(titles[7], bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up both starts StartActivity and finishes the screen, so the screen does not remain
        // beneath the start screen.
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
