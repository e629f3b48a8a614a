package com.brivimex.bacaanassudaismp3offline;

import android.os.Binder;

/**
 * The binder a service returns from onBind. A client bound in the same process gets the service
 * itself from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
