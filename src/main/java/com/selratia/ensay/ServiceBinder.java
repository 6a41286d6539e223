/*
 * Holds the service only weakly, so a client that keeps this binder does not keep the service in
 * memory.
 */
package com.selratia.ensay;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. Clients read the service instance through
 * serviceRef; get() returns null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
