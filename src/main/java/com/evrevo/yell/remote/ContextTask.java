/*
 * Pooled task whose referent is a Context; wrapContext lets subclasses substitute the context the
 * base task receives.
 */
package com.evrevo.yell.remote;

import android.content.Context;

abstract class ContextTask<T> extends PooledApiTask {

    protected ContextTask(Context context, ApiRequest request) {
        super(context, request);
    }

    protected Context wrapContext(Context context) {
        return context;
    }

    @Override
    protected Context contextOf(Object ref) {
        return wrapContext((Context) ref);
    }

}
