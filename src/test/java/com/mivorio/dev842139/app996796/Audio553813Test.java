/*
 * Runs the AudioScreenTest checks on Audio553813, passing false to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553813Test extends AudioScreenTest {
    public Audio553813Test() {
        super(Audio553813.class, false);
    }
}
