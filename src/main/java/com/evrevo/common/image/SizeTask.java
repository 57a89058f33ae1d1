/*
 * Reads only the pixel dimensions of the image at the source URI, without decoding its pixels, and
 * reports them as an ImageSize to a SizeCallback. Null reaches the callback when the bounds can't
 * be read or the task is cancelled.
 */
package com.evrevo.common.image;

import android.content.Context;
import android.graphics.BitmapFactory;

public class SizeTask extends LoadTask {

    public static interface SizeCallback extends LoaderCallback {

        void onSize(ImageSize size);
    }

    public SizeTask(SizeCallback callback, String sourceUri) {
        super(callback, sourceUri);
    }

    /**
     * Override this method to deliver result to caller.
     */
    protected void deliverSize(ImageSize size, SizeCallback callback) {
        callback.onSize(size);
    }

    @Override
    protected void deliver(Object result, LoaderCallback callback) {
        deliverSize((ImageSize) result, (SizeCallback) callback);
    }

    @Override
    protected Object doInBackground() {
        return computeSize();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * Returns size of loaded bitmap.
     */
    protected ImageSize computeSize() {
        // readImageBounds already returns null for zero or negative dimensions.
        BitmapFactory.Options options = ((ContentUriLoader) getHelper()).readImageBounds(getKey());
        return isCancelled() || options == null ? null :
                new ImageSize(options.outWidth, options.outHeight);
    }
}
