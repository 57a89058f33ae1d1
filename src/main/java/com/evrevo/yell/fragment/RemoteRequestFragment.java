package com.evrevo.yell.fragment;

import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ApiLoaderTask;
import com.evrevo.yell.remote.BaseApiTask;

/**
 * Sends createRequest through createLoader, so subclasses supply an ApiLoaderTask typed to their data.
 */
abstract class RemoteRequestFragment<D, I> extends LikeableListFragment<D, I> {

    @Override
    protected BaseApiTask createRequest(final ApiRequest request) {
        return createLoader(request);
    }

    protected abstract ApiLoaderTask<D> createLoader(final ApiRequest request);
}
