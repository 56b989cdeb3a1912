/*
 * Index-based read and write access to TrackSlot entries.
 */
package com.mivorio.dev842139.app996796;

public interface ItemStore {
    public TrackSlot get(int index);
    public void put(int index, TrackSlot item);
}
