/*
 * Abstract hooks a pool subclass supplies: create an object, reset one for reuse, allocate an
 * array.
 */
package com.mivorio.dev842139.app996796;

// base of the object pools: how pooled objects are made, emptied and stored
public abstract class ObjectPool {
    protected abstract Object create();

    protected abstract void clear(Object object);

    protected abstract Object[] newArray(int count);
}
