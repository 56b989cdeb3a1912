/*
 * run has an empty body, so calling it has no effect.
 */
package com.mivorio.dev842139.app996796;

// work run once when the application is created; none is needed yet
public final class StartupTasks {
    public static void run() {
    }
}
