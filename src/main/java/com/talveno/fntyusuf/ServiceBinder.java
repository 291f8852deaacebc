/*
 * Generic, so one binder class serves any local service; getService() returns the instance given
 * to the constructor.
 */
package com.talveno.fntyusuf;

import android.os.Binder;

// The binder that onBind() returns. It hands the service itself to a client in this process.
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
