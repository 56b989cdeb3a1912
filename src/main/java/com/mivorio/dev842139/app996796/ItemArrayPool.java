/*
 * Pool that creates BoundedItemArray instances of capacity 10 and empties them for reuse.
 */
package com.mivorio.dev842139.app996796;

import android.support.v7.widget.RecyclerView;

// BoundedItemArray object pool
public final class ItemArrayPool extends ObjectPool {
    // member variables
    public RecyclerView.AdapterDataObserver observer;
    private int poolSize = 10;

    @Override
    protected Object create() {
        return new BoundedItemArray(poolSize);
    }

    @Override
    protected void clear(Object obj) {
        BoundedItemArray array = (BoundedItemArray) obj;
        if(array.items != null) {
            while(array.size > 0) {
                // Nulls every slot below size from the top down, leaving size at zero but keeping
                // the allocated backing array for the next user.
                array.items[--array.size] = null;
            }
        }
    }

    @Override
    protected Object[] newArray(int count) {
        return new BoundedItemArray[count];
    }
}
