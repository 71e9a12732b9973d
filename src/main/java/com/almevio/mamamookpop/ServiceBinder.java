/*
 * Wraps a service in a weak reference, so a client that holds the binder does not keep the service
 * object reachable through it.
 */
package com.almevio.mamamookpop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. Clients read the service through
 * serviceReference; get() returns null once the service is gone.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
