/*
 * Holds the service object it was built with and returns it unchanged, so a client in the same
 * process can call the service directly.
 */
package com.belrelix.smwarda;

import android.os.Binder;

/**
 * The binder a local service hands to its clients: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
