/*
 * Lets a bound client reach the service, where get() returns null once the service has been
 * garbage-collected.
 */
package com.mivorio.dev842139.app996796;

import android.os.Binder;

import java.lang.ref.WeakReference;

// the local binder of a service; clients call serviceReference.get()
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
