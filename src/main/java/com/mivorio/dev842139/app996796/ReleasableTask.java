/*
 * Task that can release its resources and report whether it has.
 */
package com.mivorio.dev842139.app996796;

public interface ReleasableTask {
    public void release();
    public boolean isReleased();
}
