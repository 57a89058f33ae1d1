package com.evrevo.yell.rest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;

import java.lang.ref.WeakReference;

/**
 * Delivers a loaded bitmap to a ViewSwitcher on the handler's thread and switches it to its image
 * child.
 */
public class ImageLoadHandler extends Handler {

    /**
     * Weak, so a pending message does not keep a discarded view alive; a collected view is treated
     * as missing.
     */
    private final WeakReference<ViewSwitcher> viewRef;

    public ImageLoadHandler(ViewSwitcher view) {
        this.viewRef = new WeakReference<ViewSwitcher>(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void handleMessage(Message msg) {
        ViewSwitcher view = this.viewRef.get();

        // The view's token tag identifies which request it is currently waiting for.
        Object token = view == null ? null : view.getTag(R.id.request_token_tag);
        Bitmap b = null;

        // A bitmap is accepted only from a message whose arg1 is -1, whose obj is a Pair and whose
        // first element equals the view's token. For example, a view tagged "a" ignores the bitmap
        // of a reply for "b", which lets a reused view drop stale replies.
        if (msg != null && msg.arg1 == -1 &&
                msg.obj instanceof Pair) {
            Pair<String, Bitmap> res = (Pair<String, Bitmap>) msg.obj;
            if (token != null && res.first != null &&
                    token.equals(res.first) &&
                    res.second instanceof Bitmap) {
                b = (Bitmap) res.second;
            }
        }

        // Child 1 must be an ImageView. Otherwise an accepted bitmap is recycled here, since no
        // view will hold it.
        if (view == null ||
                view.getChildCount() < 2 ||
                !(view.getChildAt(1) instanceof ImageView)) {

            if (b != null) {
                b.recycle();
            }
            Log.w(this.getClass().getSimpleName(), "No view referenced");

        } else {
            if (b != null) {
                ((ImageView) view.getChildAt(1)).setImageBitmap(b);
            }
            // Runs even without a bitmap, so a failed or stale reply still switches away from
            // child 0.
            view.setDisplayedChild(1);
        }
    }
}
