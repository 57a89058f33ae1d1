/*
 * Base for OAuth tasks that show a loading view inside a ViewFlipper while they run. Afterwards
 * they show either the subclass's result or an authentication-failure message. onPreExecute and
 * processResult both look up the same frame, so the loader shown at the start is the one hidden at
 * the end.
 */
package com.evrevo.yell.rest.external;

import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.user.UserType;

import java.lang.ref.WeakReference;

abstract class OAuthAsyncLoader<K,V> extends OAuthAsyncTask<K,V>{

    /**
     * Held weakly, so a pending task does not keep the flipper reachable; every use must handle a
     * null get().
     */
    protected final WeakReference<ViewFlipper> viewReference;

    protected OAuthAsyncLoader(UserType type, ViewFlipper view) {
        super(type);
        this.viewReference = new WeakReference<ViewFlipper>(view);
    }

    @Override
    protected void onPreExecute() {
        final ViewFlipper view = viewReference.get();
        if (view == null) {
            // If the view is gone before the task starts, it cancels itself, since there is
            // nowhere to show progress or results.
            cancel(true);
        } else {
            Util.app(view).showLoaderView((FrameLayout) view.findViewById(R.id.user_login_main_view));
        }
    }

    @Override
    protected void processResult(V result) {
        final ViewFlipper view = viewReference.get();
        // If the view was collected while the task ran, the result is dropped and the loader is
        // not hidden.
        if (view != null) {
            Util.app(view).hideLoaderView((FrameLayout) view.findViewById(R.id.user_login_main_view));
            // Null means failure, so subclasses' processResultInternal never receives null.
            if (result == null) {
                Util.app(view).showTextMessage(R.string.auth_failed);
            } else {
                processResultInternal(result, view);
            }
        }
    }

    protected abstract void processResultInternal(V result, ViewFlipper target);
}
