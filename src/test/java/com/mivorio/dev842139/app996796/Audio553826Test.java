/*
 * Runs the AudioScreenTest checks on Audio553826, passing true to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553826Test extends AudioScreenTest {
    public Audio553826Test() {
        super(Audio553826.class, true);
    }
}
