/*
 * Creates a square thumbnail from a fractional region of the source image, downsampled toward
 * targetSize. The thumbnail is written to ImageLoader's cache directory and its file URI string is
 * reported to a ThumbnailCallback. createThumbnail reads the bounds and EXIF rotation, then maps
 * the region into stored pixel coordinates. Unrotated images get a region decode; otherwise the
 * whole sampled image is decoded, rotated and then cropped. Failure or cancellation delivers null.
 */
package com.evrevo.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.evrevo.common.CommonUtils;

import java.io.File;

public class ThumbnailTask extends LoadTask {

    public interface ThumbnailCallback extends LoaderCallback {

        void onThumbnail(String path);
    }

    /**
     * Fractions of the upright image's width and height, as computeRegion multiplies them by the
     * pixel size.
     */
    private final RectF region;
    private final ImageSize targetSize;


    /**
     * ********** AUXILIARY ***************
     */

    private Rect computeRegion(int width, int height, int rotation) {
        // Maps the upright-image fractions into the stored pixel layout. Example: region (0, 0,
        // 0.5, 0.5) at 90 degrees on a stored 400x300 image gives RectF(0, 150, 200, 300), so side
        // = min(300, 200, 150) = 150 and the result is Rect(0, 150, 150, 300).
        RectF aRegion = null;
        switch (rotation) {
            case 90:
                aRegion = new RectF(region.top * width, height * (1 - region.right),
                        region.bottom * width, height * (1 - region.left));
                break;
            case 180:
                aRegion = new RectF((1 - region.right) * width, height * (1 - region.bottom),
                        (1 - region.left) * width, height * (1 - region.top));
                break;
            case 270:
                aRegion = new RectF(width * (1 - region.bottom), height * region.left,
                        width * (1 - region.top), height * region.right);
                break;
            default:
                aRegion = new RectF(region.left * width, region.top * height,
                        region.right * width, region.bottom * height);
        }
        int left = Math.round(aRegion.left);
        int top = Math.round(aRegion.top);
        // The result is always square. Its side is the smaller region dimension, capped by the
        // smaller image side, and a side of 0 gives null.
        int side = Math.min(Math.min(width, height), Math.min(Math.round(aRegion.width()),
                Math.round(aRegion.height())));
        return side > 0 ? new Rect(left, top, left + side, top + side) : null;
    }

    /**
     * *************** CONSTRUCTOR *************
     */

    public ThumbnailTask(ThumbnailCallback callback, String sourceUri, RectF region,
                         ImageSize targetSize) {
        super(callback, sourceUri);
        this.region = region;
        this.targetSize = targetSize;
    }

    /**
     * ************** LOGIC *****************
     */

    @Override
    protected void deliver(Object result, LoaderCallback callback) {
        deliverPath((String) result, (ThumbnailCallback) callback);
    }

    /**
     * Override this method to deliver result.
     */
    protected void deliverPath(String path, ThumbnailCallback callback) {
        callback.onThumbnail(path);
    }

    @Override
    protected Object doInBackground() {
        return createThumbnail();
    }

    /**
     * *************** LOGIC ******************
     */

    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * Thumbnail creation Logic
     *
     * @return thumbnail file URI or {@code null}
     */
    protected String createThumbnail() {
        String result = null;
        String path = getKey();
        // An unparseable URI ends the task before any decoding.
        if (CommonUtils.parseUri(path) == null) return null;
        BitmapFactory.Options options = ((ContentUriLoader) getHelper()).readImageBounds(path);
        if (options == null) return null;
        String file = ((ContentUriLoader) getHelper()).resolvePath(path);
        // EXIF rotation is read only when the URI resolves to a file path.
        int rotation = CommonUtils.isBlank(file) ? 0 : ((ContentUriLoader) getHelper()).readExifRotation(file);
        int width = options.outWidth;
        int height = options.outHeight;
        Rect bounds = computeRegion(width, height, rotation);
        if (bounds == null || isCancelled()) return null;
        boolean rotate = rotation > 0;
        float computedScale = 1;
        //////////// COMPUTING OPTIONS
        if (targetSize != null && (bounds.width() > targetSize.width || bounds.height() > targetSize.height)) {
            computedScale = Math.min((float) targetSize.width / bounds.width(), (float) targetSize.height / bounds.height());
            float scaledWidth = computedScale * (rotate ? height : width);
            float scaledHeight = computedScale * (rotate ? width : height);
            options.inSampleSize = ((ContentUriLoader) getHelper()).computeSampleSize(width, height, Math.round(scaledWidth),
                    Math.round(scaledHeight), true, rotate);
        }
        //////////// READING BITMAP
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        // Skipped for rotated images, because a region decode would return an unrotated crop. The
        // fallback below rotates first and crops afterwards.
        if (!rotate) try {
            bitmap = ((ContentUriLoader) getHelper()).decodeRegion(path, bounds, options);
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to decode region");
        }
        // Also taken when the region decode fails or returns null.
        if (bitmap == null && !isCancelled()) {
            try {
                bitmap = ((ContentUriLoader) getHelper()).decodeRotated(path, options, rotation);
            } catch (Exception e) {
                CommonUtils.logErrorWithThrowable(this, e, "Failed to decode bitmap");
                return null;
            }
            if (bitmap != null) {
                if (isCancelled()) {
                    bitmap.recycle();
                    return null;
                }
                // A sampled or rotated bitmap no longer matches the bounds read from the file, so
                // the region is recomputed against its real size, with rotation already applied.
                if (computedScale != 1 || rotate) bounds = computeRegion(bitmap.getWidth(), bitmap.getHeight(), 0);
                bitmap = cropBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
            }
        }
        if (isCancelled() || bitmap == null) {
            if (bitmap != null) bitmap.recycle();
            return null;
        }
        Context context = getContext();
        // A context is needed to locate the cache directory; if the callback is gone, the bitmap
        // is dropped.
        if (context == null) {
            bitmap.recycle();
            return null;
        }
        ///////// WRITING FILE
        File out = ImageLoader.writeBitmap(bitmap, ImageLoader.cacheDir(context, true),
                ImageLoader.generateFileName());
        // The bitmap is recycled once written. A URI is reported only if the task is not cancelled
        // and the file exists.
        bitmap.recycle();
        if (!isCancelled()) if (out != null && out.exists())
            result = Uri.fromFile(out).toString();
        return result;
    }
}
