package com.evrevo.common.image;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import java.lang.ref.WeakReference;

/**
 * One image wanted by one container. The container and its image view are held weakly; the image
 * view keeps the request as its tag, so a newer request for the same view supersedes this one.
 */
public class ImageRequest {

    /**
     * URL, content or file URI; null is answered empty.
     */
    final String source;
    final ImageSize size;
    final int placeholderResId;
    final boolean crop;

    private final WeakReference<ViewGroup> containerRef;
    private final WeakReference<ImageView> imageRef;
    private volatile boolean cancelled;
    private volatile RequestTask task;

    ImageRequest(String source, ViewGroup container, ImageView imageView, ImageSize size,
                 int placeholderResId, boolean crop) {
        this.source = source;
        this.size = size;
        this.placeholderResId = placeholderResId;
        this.crop = crop;
        this.containerRef = new WeakReference<ViewGroup>(container);
        this.imageRef = new WeakReference<ImageView>(imageView);
    }

    public void cancel() {
        cancelled = true;
        RequestTask current = task;
        if (current != null) current.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    ViewGroup getContainer() {
        return containerRef.get();
    }

    void setTask(RequestTask task) {
        this.task = task;
    }

    /**
     * Shows the placeholder, or the progress child of a switcher when there is none.
     */
    void showPlaceholder() {
        ImageView imageView = imageRef.get();
        if (imageView != null) {
            if (placeholderResId != 0) {
                imageView.setImageResource(placeholderResId);
            } else {
                imageView.setImageDrawable(null);
            }
            showChild(placeholderResId != 0 ? imageView : null);
        }
    }

    /**
     * Main thread. A null bitmap leaves the placeholder; a superseded or cancelled request shows
     * nothing.
     */
    void deliver(Bitmap bitmap) {
        ImageView imageView = imageRef.get();
        if (!cancelled && imageView != null && imageView.getTag() == this) {
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            showChild(imageView);
        }
    }

    private void showChild(ImageView imageView) {
        ViewGroup container = containerRef.get();
        if (container instanceof ViewAnimator) {
            int index = imageView == null ? 0 : container.indexOfChild(imageView);
            if (index >= 0 && ((ViewAnimator) container).getDisplayedChild() != index) {
                ((ViewAnimator) container).setDisplayedChild(index);
            }
        }
    }
}
