/*
 * Decodes bitmaps for an ImageTask held by the WeakRefHolder base. Images are downsampled toward a
 * target size, can be center-cropped and are turned upright from their EXIF orientation.
 * Subclasses supply the raw decoding through decodeWithOptions and decodeRegion, and map paths
 * with resolvePath. decodeScaled reads the bounds first, then sets inSampleSize and tries a region
 * decode for unrotated crops. If that yields nothing it decodes the whole image, rotates it and
 * crops. Each stage checks isCancelled and recycles any bitmap it created before returning null.
 */
package com.evrevo.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;

import java.io.IOException;

abstract class BaseBitmapDecoder<T extends ImageTask> extends WeakRefHolder<T> {

    /**
     * Prepares rectangle for center crop.
     */
    private Rect centerCropRect(int w, int h, int side_w, int side_h) {
        // Null means "no crop": it is returned for a non-positive size or when the image already
        // has the target aspect.
        if (w < 1 || h < 1 || side_w < 1 || side_h < 1) return null;

        float targetAspect = (float) side_w / side_h;
        float imageAspect = (float) w / h;

        if (targetAspect == imageAspect) return null;

        int left = 0, top = 0, width, height;
        // Example: a 400x300 image with a 100x100 target has imageAspect 1.33 > 1, so width =
        // height = 300 and left = (400 - 300) / 2 = 50, giving Rect(50, 0, 350, 300). With a
        // 200x100 target (aspect 2) the else branch gives width 400, height 200, top 50, so
        // Rect(0, 50, 400, 250).
        if (imageAspect > targetAspect) {
            if (targetAspect == 1) width = height = h;
            else {
                width = Math.round(h * targetAspect);
                height = h;
            }
            left = Math.round((w - width) / 2);
        } else {
            if (targetAspect == 1) width = height = w;
            else {
                width = w;
                height = Math.round(w / targetAspect);
            }
            top = Math.round((h - height) / 2);
        }
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Computes sample size for image loading.
     */
    int computeSampleSize(int width, int height, int target_width, int target_height,
                          boolean cropMode, boolean rotate) {
        int result = 1;
        // Images already within the target keep sample size 1. Crop mode takes the smaller ratio,
        // so the decoded image still covers the target. Fit mode takes the larger ratio. A pending
        // rotation inverts that choice. Example: 4000x3000 into 1000x1000 gives ratios 4 and 3, so
        // 3 for an unrotated crop and 4 for an unrotated fit.
        if (height > target_height || width > target_width) {
            int heightAspect = Math.round((float) height / target_height);
            int widthAspect = Math.round((float) width / target_width);
            result = cropMode != rotate ? Math.min(widthAspect, heightAspect) :
                    Math.max(widthAspect, heightAspect);
        }
        return result;
    }

    /**
     * Crop bitmap from source to provided rectangle.
     */
    Bitmap cropBitmap(Bitmap source, Rect rect) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
        } catch (Exception e) {
            CommonUtils.logError(this, "Failed to crop image for (%d, %d) {%d x %d}", rect.left, rect.top,
                    rect.width(), rect.height());
        }
        // The source is recycled only when the crop made a separate bitmap; on failure the caller
        // still owns it and gets null.
        if (result != null && result != source) source.recycle();
        // On cancellation the crop is discarded and null returned, even though the source may
        // already have been recycled above.
        if (isCancelled()) {
            if (result != null) {
                result.recycle();
                result = null;
            }
        }
        return result;
    }

    /**
     * Performs scaled image decoding.
     */
    Bitmap decodeScaled(BitmapFactory.Options options, String path, int target_width,
                        int target_height, boolean cropMode) {
        try {
            Bitmap result = null;
            // EXIF rotation is read from the file that resolvePath yields, if any.
            String file = resolvePath(path);
            int rotation = CommonUtils.isBlank(file) ? 0 : readExifRotation(file);
            // With no target in either dimension the image is decoded at full size, only rotated.
            if (target_width < 1 && target_height < 1) {
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                return isCancelled() ? null : decodeRotated(path, options, rotation);
            } else if (!options.inJustDecodeBounds) {
                options.inJustDecodeBounds = true;
                decodeWithOptions(path, options);
                if (isCancelled()) return null;
            }
            int width = options.outWidth;
            int height = options.outHeight;
            options.inSampleSize = computeSampleSize(width, height, target_width,
                    target_height, cropMode, rotation > 0);
            options.inJustDecodeBounds = false;
            if (isCancelled()) return null;
            // The crop rectangle is computed on the stored, unrotated pixel size read from the
            // file.
            Rect rect = cropMode ? centerCropRect(width, height, target_width, target_height) : null;
            // Region decoding is tried only without rotation, because the rectangle refers to the
            // unrotated layout. A failure here is logged and the full-decode path below takes
            // over.
            if (rotation <= 0 && rect != null) {
                result = null;
                try {
                    result = decodeRegion(path, rect, options);
                } catch (Exception e) {
                    CommonUtils.logErrorWithThrowable(this, e, "Failed to decode region");
                }
            }
            if (isCancelled()) {
                if (result != null) result.recycle();
                return null;
            }
            if (result != null) return result;
            // Fallback path: decode the whole image and rotate it. The crop is then recomputed on
            // the decoded bitmap's actual size, which differs from the file bounds after sampling
            // or a 90/270 rotation.
            result = decodeRotated(path, options, rotation);
            if (cropMode && result != null) {
                rect = centerCropRect(result.getWidth(), result.getHeight(), target_width,
                        target_height);
            }
            ////////////// CROPPING
            if (rect != null && result != null) {
                if (isCancelled()) {
                    result.recycle();
                    return null;
                }
                Bitmap cropped = cropBitmap(result, rect);
                if (isCancelled()) {
                    if (cropped != null) cropped.recycle();
                    result.recycle();
                    return null;
                }
                // If cropping fails, cropBitmap leaves the uncropped bitmap alive and it is
                // returned instead.
                if (cropped != null) return cropped;
            }
            return result;
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Can't decode bitmap");
        }
        return null;
    }

    Bitmap decodeFile(String path, int target_width, int target_height, boolean cropMode) {
        return decodeScaled(new BitmapFactory.Options(), path, target_width,
                target_height, cropMode);
    }

    protected abstract Bitmap decodeWithOptions(String path, BitmapFactory.Options options)
            throws IOException;

    Bitmap decodeRotated(String path, BitmapFactory.Options options, int rotation)
            throws IOException {
        Bitmap result = decodeWithOptions(path, options);
        if (isCancelled()) {
            if (result != null) result.recycle();
            return null;
        }
        // readExifRotation yields only 0, 90, 180 or 270, so this runs for the three real
        // rotations.
        if (result != null && rotation >= 1) {
            //////////// ROTATE IMAGE
            Bitmap rotated = null;
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(),
                        matrix, true);
            } catch (Exception e) {
                CommonUtils.logErrorWithThrowable(this, e, "Can't rotate image");
                rotated = result;
            }
            if (result != rotated) result.recycle();
            if (isCancelled()) {
                if (rotated != null) rotated.recycle();
                return null;
            }
            return rotated;
        }
        return result;
    }

    protected abstract Bitmap decodeRegion(String path, Rect region, BitmapFactory.Options options)
            throws IOException;

    protected abstract String resolvePath(String rawPath);

    /**
     * Reads image bounds.
     */
    BitmapFactory.Options readImageBounds(String path) {
        // The returned options still have inJustDecodeBounds set to true. Failure, cancellation
        // and a non-positive width or height all give null, so callers can use outWidth/outHeight
        // directly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            decodeWithOptions(path, options);
        } catch (Exception e) {
            CommonUtils.logError(this, "Failed to read file size");
            options = null;
        }
        return isCancelled() || options == null || options.outWidth < 1 || options.outHeight < 1 ?
                null : options;
    }

    /**
     * Reads EXIF Orientation of provided image.
     */
    protected final int readExifRotation(String path) {
        // Only the three plain rotation orientations map to degrees. Mirrored or missing
        // orientation, and read errors, give 0.
        int result = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int number = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (number == ExifInterface.ORIENTATION_ROTATE_90) result = 90;
            else if (number == ExifInterface.ORIENTATION_ROTATE_180) result = 180;
            else if (number == ExifInterface.ORIENTATION_ROTATE_270) result = 270;
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to read EXIF orientation");
        }
        return result;
    }

    protected BaseBitmapDecoder(T holder) {
        super(holder);
    }

    protected final boolean isCancelled() {
        // A task that is no longer referenced counts as cancelled, so decoding stops once its
        // owner is gone.
        ImageTask holder = (ImageTask) getReferent();
        return holder == null || holder.isCancelled();
    }
}
