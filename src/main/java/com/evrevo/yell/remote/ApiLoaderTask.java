/*
 * Fixes the callback type of BaseApiTask to RequestListener for loaders built from an ApiRequest.
 */
package com.evrevo.yell.remote;

public abstract class ApiLoaderTask<T> extends BaseApiTask<RequestListener, T> {

    protected ApiLoaderTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

}
