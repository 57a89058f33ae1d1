/*
 * Base for screens that have an optional back button, which triggers the activity's back
 * navigation; subclasses finish view setup in afterBackButtonInitialized.
 */
package com.evrevo.yell.view;

import android.view.View;
import android.view.ViewGroup;

import com.evrevo.yell.Util;

public abstract class BackAwareViewResolver<T>
    extends ContentViewResolver<T>
{
    protected final int backButtonId;

    protected BackAwareViewResolver(final int viewId, final int resourceId, final int backButtonId) {
        super(viewId, resourceId);
        this.backButtonId = backButtonId;
    }

    @Override
    public void initializeView(final ViewGroup v) {
        // -1 means the layout has no back button. Any other id must exist in the view.
        if (backButtonId != -1) {
            v.findViewById(backButtonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Util.app(v).onBackPressed();
                }
            });
        }
        // Runs whether or not a back button was wired.
        afterBackButtonInitialized(v);
    }

    protected abstract void afterBackButtonInitialized(final ViewGroup v);
}
