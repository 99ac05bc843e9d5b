/*
 * Wraps a service in a binder that holds it only weakly, so get() returns null once the service
 * has been collected.
 */
package com.mivorio.dev729177.app810913;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to the screens in this process: ((ServiceBinder) binder).serviceRef.get(). */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
