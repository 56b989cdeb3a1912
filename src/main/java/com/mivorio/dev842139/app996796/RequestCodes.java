/*
 * Hands out distinct PendingIntent request codes, 1, 2, 3 and so on, incremented atomically across
 * threads.
 */
package com.mivorio.dev842139.app996796;

import java.util.concurrent.atomic.AtomicInteger;

// request codes for PendingIntents, new on every call so that intents do not replace each other
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
