/*
 * Holds the service only weakly, so a client reading serviceReference must expect get() to return
 * null once the service has been collected.
 */
package com.torvevio.soudan.sonlikaer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: it hands a bound client the service instance itself.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
