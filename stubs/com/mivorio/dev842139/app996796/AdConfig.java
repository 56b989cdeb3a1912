// Stand-in for the ad network's configuration, which is not available here. Its value is read and unused.
package com.mivorio.dev842139.app996796;

public final class AdConfig {
    public static final class Placement {
        public static int value;
    }
}
