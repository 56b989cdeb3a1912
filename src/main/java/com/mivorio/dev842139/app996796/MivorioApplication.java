/*
 * Application class that loads MultiDex, tracks whether any activity is started and reports
 * changes between foreground and background to a single static listener. onCreate then stores the
 * application context in a static field before the startup tasks, analytics and the rate dialog
 * are set up. dispatchForeground forwards a foreground flag to ForegroundTracker, passing the
 * stored context when entering the background.
 */
package com.mivorio.dev842139.app996796;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    private static Context _myApplication;
    private static Resources resources;


    /**
     * This returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return _myApplication;
    }

    /**
     * There is only one listener slot, so assigning it replaces any earlier listener.
     */
    public static ForegroundListener foregroundListener;
    static void dispatchForeground(boolean bIsForeground) {
        if(bIsForeground) {
            ForegroundTracker.onEnterForeground();
        }
        else {
            ForegroundTracker.onEnterBackground(_myApplication);
        }
    }

    /**
     * Started minus stopped activities; the listener fires only when this count moves between 0
     * and 1.
     */
    public int startedActivityCount = 0;
    public interface ForegroundListener {
        void onForegroundChanged(boolean bForeground);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityStopped(Activity act) {
                --startedActivityCount;
                if(startedActivityCount == 0) {
                    if(foregroundListener != null)
                        foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public final void onActivityStarted(Activity act) {
                ++startedActivityCount;
                if(startedActivityCount == 1) {
                    if(foregroundListener != null)
                        foregroundListener.onForegroundChanged(true);
                }
            }

            @Override public final void onActivitySaveInstanceState(Activity act, Bundle b) { }
            @Override public final void onActivityResumed(Activity act) { }
            @Override public final void onActivityPaused(Activity act) { }
            @Override public final void onActivityDestroyed(Activity act) { }
            @Override public final void onActivityCreated(Activity act, Bundle b) { }
        });
        resources = getResources();
        // The context is set before StartupTasks.run and Analytics.initialize are called, so
        // getAppContext is non-null from this point on.
        _myApplication = getApplicationContext();
        StartupTasks.run();

        Analytics.initialize();

        // prime rate dialog box
        AppRate rate = AppRate.with(this);
        // These set the install-day, launch-count and reminder-interval thresholds the library
        // checks; monitor records the current launch.
        rate.setInstallDays(1);
        rate.setLaunchTimes(0);
        rate.setRemindInterval(2);
        rate.setMessage(R.string.rate_popup_text);

        rate.monitor();


    }
}
