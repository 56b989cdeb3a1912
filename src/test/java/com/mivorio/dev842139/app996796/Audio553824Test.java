/*
 * Runs the AudioScreenTest checks on Audio553824, passing false to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553824Test extends AudioScreenTest {
    public Audio553824Test() {
        super(Audio553824.class, false);
    }
}
