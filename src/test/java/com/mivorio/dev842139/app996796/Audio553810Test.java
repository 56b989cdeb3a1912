/*
 * Runs the AudioScreenTest checks on Audio553810, passing false to it.
 */
package com.mivorio.dev842139.app996796;

public class Audio553810Test extends AudioScreenTest {
    public Audio553810Test() {
        super(Audio553810.class, false);
    }
}
