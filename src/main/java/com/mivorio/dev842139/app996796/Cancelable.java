package com.mivorio.dev842139.app996796;

// allows external code to cancel a task
public interface Cancelable {
    /**
     * Implementations decide what mayInterrupt allows and what the returned boolean means.
     */
    boolean cancel(boolean mayInterrupt);
}
