/*
 * Decodes images from content URIs, scales them down to a maximum pixel dimension, and writes the
 * results as JPEG files under a "com.evrevo.yell" folder on external storage or in an app
 * directory. compressedUriIfNeeded chains these steps: it decodes, scales through
 * compressIfNeeded, then calls writeBitmapToUri and storeImageInCache and returns a file URI.
 * Scaling recycles the source bitmap whenever it creates a new one, so callers must use only the
 * returned bitmap.
 */
package com.evrevo.yell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evrevo.common.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    private ImageUtil() {
        super();
    }

    /**
     * The stream is closed even if decoding throws. A missing URI target raises
     * FileNotFoundException for the caller to handle.
     */
    private static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        }
        finally {
            CommonUtils.closeQuietly(in);
        }
    }

    /**
     * Returns the written file, or null for a blank name, an unusable directory, a failed compress
     * or an IOException. baseDir is used only when external storage isn't mounted.
     */
    public static File storeImageInCache(File baseDir, Bitmap bitmap, String fileName) {
        File registeredFile = null;

        if (!Util.isBlank(fileName)) {
            File file = getMediaStorageDir(baseDir);

            if (file == null)
                return null;
            else
                file = new File(file, fileName.trim());

            try {
                FileOutputStream fios = new FileOutputStream(file);
                // JPEG quality on the 0 to 100 scale.
                int quality = 75;
                boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fios);
                fios.flush();
                fios.close();

                if (ok)
                    registeredFile = file;
            }
            catch (IOException e) {
                Log.e(ImageUtil.class.getSimpleName(), "Can't save file to cache", e);
            }
        }

        return registeredFile;
    }

    public static Bitmap compressIfNeeded(Context context, Uri sourceUri, int maxSizeResId, boolean keepAspectRatio) {
        Bitmap result = null;

        if (sourceUri != null) {
            try {
                Bitmap source = decodeUri(context, sourceUri);
                result = compressIfNeeded(context.getResources(), source, maxSizeResId, keepAspectRatio);
            }
            catch (FileNotFoundException e) {
            }
        }

        return result;
    }

    /**
     * Returns the source URI when no scaling was needed, a new cache file URI when it was, or null
     * when decoding or writing fails. The identity check tells whether scaling happened.
     */
    public static Uri compressedUriIfNeeded(Context context, Uri sourceUri, int maxSizeResId) {
        Uri resultURI = null;

        if (sourceUri != null) {
            try {
                Bitmap source = decodeUri(context, sourceUri);
                Bitmap compressed = compressIfNeeded(context.getResources(), source, maxSizeResId, true);

                if (compressed == null) {
                    resultURI = null;
                    if (source != null) source.recycle();
                }
                else if (compressed == source) {
                    resultURI = sourceUri;
                    source.recycle();
                }
                else {
                    resultURI = writeBitmapToUri(context, compressed);
                }
            }
            catch (FileNotFoundException e) {
                resultURI = null;
            }
        }

        return resultURI;
    }

    /**
     * maxSizeResId is a dimension resource, converted to pixels for the current display.
     */
    public static Bitmap compressIfNeeded(Resources resources, Bitmap source, int maxSizeResId, boolean keepAspectRatio) {
        if (source == null)
            return null;

        int maxDimension = resources.getDimensionPixelSize(maxSizeResId);
        return compressIfNeeded(source, keepAspectRatio, maxDimension);
    }

    /**
     * Returns source itself when it already fits or when maxDimension < 1. Example: 2000x1000 with
     * a maximum of 500 gives scales of 0.25 and 0.5. With keepAspectRatio the smaller scale wins,
     * giving 500x250; without it the larger wins, giving 1000x500, so one side can exceed the
     * maximum. A square input becomes max x max.
     */
    public static Bitmap compressIfNeeded(Bitmap source, boolean keepAspectRatio, int maxDimension) {
        Bitmap ret = source;

        if (source != null && maxDimension >= 1) {
            int width = source.getWidth();
            int height = source.getHeight();

            if (width > maxDimension || height > maxDimension) {
                double widthScale = maxDimension / (double)width;
                double heightScale = maxDimension / (double)height;

                int targetWidth;
                int targetHeight;

                if (widthScale == heightScale) {
                    targetWidth = maxDimension;
                    targetHeight = maxDimension;
                }
                else if (keepAspectRatio ? widthScale < heightScale : widthScale > heightScale) {
                    targetWidth = maxDimension;
                    targetHeight = (int)Math.floor(height * widthScale);
                }
                else {
                    targetWidth = (int)Math.floor(width * heightScale);
                    targetHeight = maxDimension;
                }

                ret = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
                // The source is freed once the scaled copy exists, so callers must not touch it
                // afterwards.
                source.recycle();
            }
        }

        return ret;
    }

    /**
     * Recycles bitmap whether or not the write succeeded, and returns null on failure.
     */
    public static Uri writeBitmapToUri(Context context, Bitmap bitmap) {
        File cacheDir = context.getCacheDir();
        File imageFile = storeImageInCache(cacheDir, bitmap, Util.createImageFileName());
        bitmap.recycle();
        Uri imageURI = null;

        if (imageFile != null) {
            imageURI = Uri.fromFile(imageFile);
        }

        return imageURI;
    }

    /**
     * Prefers the external storage root when it is mounted, otherwise appCacheDir. Returns null if
     * the folder can't be created, or if the path exists but is not a directory.
     */
    public static File getMediaStorageDir(File appCacheDir) {
        File appStorageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            appStorageDir =  Environment.getExternalStorageDirectory();
        else
            appStorageDir = appCacheDir;

        File mediaStorageDir = new File(appStorageDir, "com.evrevo.yell");

        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e("com.evrevo.yell", "failed to create directory");
                return null;
            }
        }

        return mediaStorageDir.isDirectory() ? mediaStorageDir : null;
    }
}
