package com.selratia.ensay;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service that returned it from onBind. The reference is weak, so a
 * binder kept by a client does not keep a destroyed service in memory.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
