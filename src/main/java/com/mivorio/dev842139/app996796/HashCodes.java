/*
 * Combines a seed with an array's element hash as 31 * seed + Arrays.hashCode(values).
 */
package com.mivorio.dev842139.app996796;

import java.util.Arrays;

public final class HashCodes {
    // values may be null
    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
