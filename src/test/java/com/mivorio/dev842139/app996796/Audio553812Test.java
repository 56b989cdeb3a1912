/*
 * Runs the AudioScreenTest checks on Audio553812, passing false to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553812Test extends AudioScreenTest {
    public Audio553812Test() {
        super(Audio553812.class, false);
    }
}
