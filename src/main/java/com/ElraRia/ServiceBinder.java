/*
 * Wraps a local service in a binder so a bound client can call it directly; serviceRef.get() can
 * return null once the service is collected, so a client must check it.
 */
package com.ElraRia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. The bound screen takes the service from
 * serviceRef; the reference is weak, so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
