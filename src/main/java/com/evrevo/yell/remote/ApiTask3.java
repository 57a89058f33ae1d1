package com.evrevo.yell.remote;

/**
 * BaseApiTask fixed to a plain RequestListener callback, for tasks needing no extra callback
 * methods.
 */
public abstract class ApiTask3<T> extends BaseApiTask<RequestListener, T> {

    protected ApiTask3(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

}
