package com.evrevo.common.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.BackgroundTask;

/**
 * Base for image tasks whose holder has type R.
 */
abstract class ImageTask<R, T> extends BackgroundTask<Context, R, T> {

    /**
     * Crops current bitmap.
     */
    protected final Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bitmap, x, y, width, height);
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to crop image for (%d, %d) {%d x %d}",
                    x, y, width, height);
        }
        // The source is recycled only when the crop produced a separate bitmap; on failure the caller keeps
        // it and gets null.
        if (result != null && result != bitmap) bitmap.recycle();
        // A cancelled task drops the cropped result.
        if (isCancelled()) {
            if (result != null) {
                result.recycle();
                result = null;
            }
        }
        return result;
    }

    protected ImageTask(R holder) {
        super(holder);
    }
}
