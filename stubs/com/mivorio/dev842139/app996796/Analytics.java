// Stand-in for the analytics service, which is not available here. It records nothing.
package com.mivorio.dev842139.app996796;

public final class Analytics {
    public static void initialize() {
    }
}
