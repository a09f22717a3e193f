package com.mivorio.dev341420.app698346;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to the clients that bind it; get() is null once the service is gone. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
