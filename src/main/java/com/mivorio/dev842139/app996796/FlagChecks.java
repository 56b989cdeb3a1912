package com.mivorio.dev842139.app996796;

public final class FlagChecks {
    // static methods
    public static boolean isFlagSet(int stateFlags) {
        // true when bit value 8 is set
        return (stateFlags & 8) != 0;
    }
}
