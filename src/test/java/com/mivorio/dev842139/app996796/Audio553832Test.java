/*
 * Runs the AudioScreenTest checks on Audio553832, passing false to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553832Test extends AudioScreenTest {
    public Audio553832Test() {
        super(Audio553832.class, false);
    }
}
