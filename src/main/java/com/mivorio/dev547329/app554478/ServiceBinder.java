/*
 * Lets a bound client reach the local service through serviceRef; the reference is weak, so get()
 * returns null once the service has been collected.
 */
package com.mivorio.dev547329.app554478;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
