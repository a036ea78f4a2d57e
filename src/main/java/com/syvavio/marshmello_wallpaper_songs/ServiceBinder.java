/*
 * Carries a direct reference to a service, so an in-process client can call its methods.
 * getService returns the object passed in at construction.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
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
