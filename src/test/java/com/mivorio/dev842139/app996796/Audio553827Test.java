/*
 * Runs the AudioScreenTest checks on Audio553827, passing true to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553827Test extends AudioScreenTest {
    public Audio553827Test() {
        super(Audio553827.class, true);
    }
}
