/*
 * Binder through which a bound client reaches the service instance.
 */
package com.velvibex.jekafo.mali;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder the app's services return, holding a reference to the service. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
