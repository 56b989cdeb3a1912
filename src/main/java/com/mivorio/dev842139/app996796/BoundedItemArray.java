/*
 * Stores TrackSlot references by position with a fixed capacity, for recycling through a pool. The
 * backing array is allocated at full capacity on the first in-range put. Size tracks one past the
 * highest index that received a non-null item, and get treats slots at or beyond it as absent.
 */
package com.mivorio.dev842139.app996796;

import android.support.v4.util.ObjectsCompat;

import java.util.Arrays;

// internal array for use with bounded pool
// current implementation is not thread-safe
public final class BoundedItemArray implements ItemStore {
    // member variables
    TrackSlot[] items;
    int size;
    private int capacity;

    public BoundedItemArray() {
        this(10);
    }

    public BoundedItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public TrackSlot get(int index) {
        // Returns null for any index outside 0..size-1, and for every index before anything has
        // been stored.
        return index < 0 || index >= size || items == null ? null : items[index];
    }

    @Override
    public void put(int index, TrackSlot item) {
        // check range for valid index positions
        if(index < 0 || index >= capacity) {
            return;
        }

        // preallocate necessary array slots
        if(items == null) {
            items = new TrackSlot[capacity];
        }

        items[index] = item;
        // Size only grows: after put(4, x) on an empty array, size is 5 and get(2) returns null,
        // and storing null never shrinks it.
        if (item != null && index >= size) {
            size = index + 1;
        }
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!getClass().equals(other.getClass())) {
            return false;
        }

        BoundedItemArray otherArray = (BoundedItemArray) other;

        // Capacity is not compared, but an array never written to (items null) is unequal to an
        // allocated one of the same size.
        return ObjectsCompat.equals(size, otherArray.size) && Arrays.equals(items, otherArray.items);
    }

    @Override
    public int hashCode() {
        int hash = 851;
        hash = HashCodes.hash(hash + size, items);
        return hash;
    }

    @Override
    public String toString() {
        String result = getClass().getName() + '{';
        // For example, size 2 with only slot 1 set prints the class name followed by {0:null,
        // 1:...}.
        for(int i = 0; i < size; ++i) {
            if (i > 0) {
                result += ", ";
            }
            result += items[i] == null ? i + ":null" : i + ":" + items[i].toString();
        }

        result += "}";
        return result;
    }
}
