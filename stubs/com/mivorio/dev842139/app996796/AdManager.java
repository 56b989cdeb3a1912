// Stand-in for the ad network's manager, which is not available here. It shows no ads.
package com.mivorio.dev842139.app996796;

public final class AdManager {
    public static void loadAds() {
    }

    public static void refresh() {
    }
}
