package com.evrevo.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.ImageServiceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads images into containers through the activity's ImageLoadService. A container is a
 * ViewGroup holding an ImageView; in a switcher child 0 is the progress view and child 1 the
 * image. The image view keeps its current ImageRequest as its tag.
 */
public class ImageLoader {

    /**
     * Wait for the service binding, which comes after the first views are built.
     */
    private static final long BIND_WAIT = 100L;

    public static void load(String url, ViewGroup container, int placeholderResId) {
        load(url, container, null, placeholderResId, false);
    }

    public static void load(String url, ViewGroup container, ImageSize size) {
        load(url, container, size, 0, false);
    }

    public static void load(String url, ViewGroup container, ImageSize size, int placeholderResId) {
        load(url, container, size, placeholderResId, false);
    }

    /**
     * A null size loads the full image; crop fills the size by cutting the middle out.
     */
    public static void load(String url, ViewGroup container, ImageSize size, int placeholderResId,
                            boolean crop) {
        ImageView imageView = findImageView(container);
        if (imageView == null) return;
        cancel(imageView);
        ImageRequest request = new ImageRequest(CommonUtils.isBlank(url) ? null : url.trim(),
                container, imageView, size, placeholderResId, crop);
        imageView.setTag(request);
        request.showPlaceholder();
        submit(request);
    }

    private static void submit(final ImageRequest request) {
        ViewGroup container = request.getContainer();
        if (container == null || request.isCancelled()) return;
        Activity activity = CommonUtils.getActivity(container.getContext());
        if (activity instanceof ImageServiceConnection) {
            ImageLoadService.ServiceBinder binder = ((ImageServiceConnection) activity).getBinder();
            if (binder != null) {
                binder.load(request);
            } else if (!activity.isFinishing()) {
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submit(request);
                    }
                }, BIND_WAIT);
            }
        }
    }

    private static void cancel(ImageView imageView) {
        if (imageView.getTag() instanceof ImageRequest) {
            ((ImageRequest) imageView.getTag()).cancel();
        }
        imageView.setTag(null);
    }

    /**
     * Cancels any pending load and shows the bitmap, or nothing for null.
     */
    public static void bindImage(ViewGroup container, Bitmap bitmap) {
        ImageView imageView = findImageView(container);
        if (imageView != null) {
            cancel(imageView);
            imageView.setImageBitmap(bitmap);
            if (container instanceof ViewAnimator && container.getChildAt(1) == imageView) {
                ((ViewAnimator) container).setDisplayedChild(1);
            }
        }
    }

    public static ImageView findImageView(ViewGroup container) {
        if (container == null) return null;
        if (container instanceof ViewAnimator && container.getChildAt(1) instanceof ImageView) {
            return (ImageView) container.getChildAt(1);
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            ImageView found = child instanceof ImageView ? (ImageView) child
                    : child instanceof ViewGroup ? findImageView((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The source last requested for the container, or null.
     */
    public static String getUrl(ViewGroup container) {
        ImageView imageView = findImageView(container);
        Object tag = imageView == null ? null : imageView.getTag();
        return tag instanceof ImageRequest ? ((ImageRequest) tag).source : null;
    }

    /**
     * The image cache directory: the internal one, or the external one for secondary (null when
     * that storage is unavailable).
     */
    public static File cacheDir(Context context, boolean secondary) {
        return secondary ? context.getExternalCacheDir() : context.getCacheDir();
    }

    /**
     * Writes a JPEG; returns the file, or null when it could not be written.
     */
    public static File writeBitmap(Bitmap bitmap, File dir, String name) {
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return file;
        } catch (IOException e) {
            CommonUtils.logErrorWithThrowable(ImageLoader.class, e, "Can't write %s", file);
        } finally {
            CommonUtils.closeQuietly(out);
        }
        return null;
    }

    public static String generateFileName() {
        return CommonUtils.uniqueId() + ".jpg";
    }
}
