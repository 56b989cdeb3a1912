package com.mivorio.dev842139.app996796;

public final class Equality {
    public static boolean equal(int a, int b) {
        return a == b;
    }
}
