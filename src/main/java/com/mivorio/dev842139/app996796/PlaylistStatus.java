/*
 * Loading, expanding and saving each have their own states; renaming a constant breaks names
 * already stored.
 */
package com.mivorio.dev842139.app996796;

// what a playlist manager is doing or last did; stored and broadcast by name
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
