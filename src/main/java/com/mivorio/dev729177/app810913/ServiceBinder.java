package com.mivorio.dev729177.app810913;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients. */
public class ServiceBinder<S> extends android.os.Binder {
	public final java.lang.ref.WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
