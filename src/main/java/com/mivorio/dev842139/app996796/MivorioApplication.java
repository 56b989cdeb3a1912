package com.mivorio.dev842139.app996796;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class MivorioApplication extends AirBopApplication {
    private static Context _myApplication;
    private static Resources resources;


    public static Context getAppContext() {
        return _myApplication;
    }

    public static ForegroundListener foregroundListener;
    /**
     * true forwards to onEnterForeground; false passes the application context to
     * onEnterBackground.
     */
    static void dispatchForeground(boolean bIsForeground) {
        if(bIsForeground) {
            ForegroundTracker.onEnterForeground();
        }
        else {
            ForegroundTracker.onEnterBackground(_myApplication);
        }
    }

    public int startedActivityCount = 0;
    public interface ForegroundListener {
        void onForegroundChanged(boolean bForeground);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Counts started, not resumed, activities. Moving between two activities starts the new
        // one before stopping the old one, so the count never reaches 0 and no false background
        // change is reported.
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
                // Only the 0 to 1 and 1 to 0 transitions notify the listener; a null listener
                // skips the notification.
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
        // getAppContext returns null until this line has run.
        _myApplication = getApplicationContext();
        StartupTasks.run();

        Analytics.initialize();

        // prime rate dialog box
        a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 2;
        rate.b_3.g_3 = R.string.rate_popup_text;

        // A stored 0 means no install date exists yet, so the first launch's time is kept and
        // never overwritten.
        boolean firstTime = rate.a_5.getSharedPreferences("android_rate_pref_file", 0)
                .getLong("android_rate_install_date", 0L) == 0L;

        if(firstTime) {
            SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // Application.onCreate runs once per process, so this adds one per process start, not per
        // activity.
        int launchTimes = 1 + a.a.a.e.c(rate.a_5);
        SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
