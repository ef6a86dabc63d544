package com.ralreria.Cita;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so that a client
 * keeping the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
   final WeakReference<T> serviceReference;

   public ServiceBinder(T service) {
      serviceReference = new WeakReference<T>(service);
   }
}
