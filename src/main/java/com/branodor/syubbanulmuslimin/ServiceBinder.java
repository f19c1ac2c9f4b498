/*
 * Lets a client of a bound local service reach the service object through a weak reference, so a
 * client must check get() for null before each use.
 */
package com.branodor.syubbanulmuslimin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; serviceRef.get() may then give
 * null.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
