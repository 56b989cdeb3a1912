/*
 * Checks two pieces of application-wide behaviour. The first is that creating the application
 * stores the rate prompt's install time and first launch count, so the prompt appears on a launch
 * once the install is more than a day old. The second is that the static foreground listener hears
 * true on the first activity start and false only when the last started activity stops. Both tests
 * touch process-wide static state, so each resets the state it uses.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    /**
     * The rate library keeps its counters in this preferences file; the test reads them and
     * rewrites the install date to age the install.
     */
    private SharedPreferences ratePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    @After
    public void clearListener() {
        // Runs after every test, so a listener set by one test cannot record activity events
        // raised by a later test.
        MivorioApplication.foregroundListener = null;
    }

    @Test
    public void primesTheRatePromptWhichShowsOnceItsConditionsAreMet() throws Exception {
        // AppRate is a process-wide singleton: drop the one an earlier test's application made,
        // and create this application again, as a new process would
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is reached reflectively and made accessible. Setting it to null means the
        // onCreate below configures a new instance instead of reusing the one left by an earlier
        // test.
        singleton.setAccessible(true);
        singleton.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();

        // onCreate must have stored an install time that is positive and not in the future, and
        // counted exactly one launch.
        long installDate = ratePrefs().getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0 && installDate <= System.currentTimeMillis());
        assertEquals(1, ratePrefs().getInt("android_rate_launch_times", 0));

        // installed today: the one install day has not passed
        StartActivityTest.launch();
        assertNull(ShadowDialog.getLatestDialog());

        // Moves the install date back two days (2 × 86,400,000 ms), past the one-day wait, so the
        // next launch shows the dialog.
        ratePrefs().edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        StartActivityTest.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The prompt's body is found by the platform's message id and must show the app's
        // rate_popup_text string.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_popup_text), message.getText().toString());
    }

    @Test
    public void foregroundListenerHearsOnlyTheFirstStartAndTheLastStop() {
        final List<Boolean> changes = new ArrayList<Boolean>();
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                changes.add(foreground);
            }
        };
        // Both activities are started before either stops, so two are started when the first
        // stops; only the second stop leaves none.
        ActivityController<StartActivity> first = Robolectric.buildActivity(StartActivity.class).create().start();
        ActivityController<StartActivity> second = Robolectric.buildActivity(StartActivity.class).create().start();
        first.stop();
        // One activity is still started, so only the initial true has been delivered.
        assertEquals(1, changes.size());
        second.stop();
        assertEquals(2, changes.size());
        assertEquals(true, changes.get(0));
        assertEquals(false, changes.get(1));
    }
}
