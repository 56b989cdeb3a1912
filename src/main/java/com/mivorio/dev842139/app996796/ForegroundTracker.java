/*
 * Static foreground and background hooks with empty bodies; calling them has no effect.
 */
package com.mivorio.dev842139.app996796;

import android.content.Context;

// hooks for app-wide work when the app enters or leaves the foreground; none is needed yet
public final class ForegroundTracker {
    public static void onEnterForeground() {
    }

    public static void onEnterBackground(Context context) {
    }
}
