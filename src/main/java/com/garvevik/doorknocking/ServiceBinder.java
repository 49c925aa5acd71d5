package com.garvevik.doorknocking;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound client the service instance itself; weak, so a kept binder does not keep the service.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
