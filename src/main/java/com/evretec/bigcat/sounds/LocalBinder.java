/*
 * Typed subclass of ServiceBinder; T only restricts which service the constructor accepts.
 */
package com.evretec.bigcat.sounds;

import android.app.Service;

/**
 * Binder for a service bound from within this process. The type parameter names the service class;
 * the reference itself is the ServiceBinder's serviceReference.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {

	public LocalBinder(T service) {
		super(service);
	}
}
