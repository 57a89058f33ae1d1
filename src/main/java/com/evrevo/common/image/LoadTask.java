/*
 * Base for tasks that load from a source path for a LoaderCallback. The key is the path, and the
 * decoder helper is a ContentUriLoader bound to this task. The background result, or null, goes to
 * the subclass's deliver, but only while the callback is still reachable.
 */
package com.evrevo.common.image;

import android.content.Context;

abstract class LoadTask<R extends LoaderCallback, T> extends DecodeTask {

    /**
     * ************* AUXILIARY ********************
     */

    /**
     * Delivers result to holder.
     */
    @SuppressWarnings("unchecked")
    private void notifyResult(T result) {
        LoaderCallback callback = (LoaderCallback) getReferent();
        if (callback != null) deliver(result, (R) callback);
    }

    /**
     * ************* PROTECTED *******************
     */

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        notifyResult((T) result);
    }

    /**
     * Override this method to deliver your result to owner.
     */
    protected abstract void deliver(T result, R callback);

    @Override
    protected final void onCancelRequested() {
        // A cancel request delivers null to the callback straight away.
        notifyResult(null);
    }

    @Override
    protected BaseBitmapDecoder createDecoder() {
        return newLoader();
    }

    @Override
    public Context getContext() {
        LoaderCallback callback = (LoaderCallback) getReferent();
        // The context comes from the callback, and is null once the callback is gone.
        return callback != null ? callback.getContext() : null;
    }

    protected final ContentUriLoader<LoadTask> newLoader() {
        return new ContentUriLoader<>(this);
    }

    /**
     * ************* CONSTRUCTOR ***************
     */

    public LoadTask(R callback, String path) {
        super(callback, path);
    }
}
