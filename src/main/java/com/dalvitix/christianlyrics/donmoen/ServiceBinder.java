/*
 * Generic binder that hands a bound client its service of type T through a weak reference created
 * once in the constructor.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service. The reference is weak, so a bound screen does
 * not keep a destroyed service alive; serviceRef.get() can yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
