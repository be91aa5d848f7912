/*
 * Base Binder for this app's local services; onBind hands it out and clients read the service back
 * through its field.
 */
package com.evretec.bigcat.sounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It only holds a weak reference to the service, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {

	/**
	 * The service this binder was made by. Clients take the service from here and cast it.
	 */
	public final WeakReference<? extends Service> serviceReference;

	public ServiceBinder(Service service) {
		// get() returns null once the service object has been collected, so clients must check for
		// null before they cast.
		serviceReference = new WeakReference<Service>(service);
	}
}
