/*
 * Array adapter for lists fetched page by page, where loadMore asks the subclass for the next page
 * once per placeholder item.
 */
package com.evrevo.yell.view.adapter;

import android.view.ViewGroup;

import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.LoadAwareItem;

public abstract class ContinuousLoadArrayAdapter<T extends LoadAwareItem> extends YellArrayAdapter<T> {

    private final Object START_LOAD_LOCK = new Object();

    protected ContinuousLoadArrayAdapter(YellActivity context, int layoutId, boolean reuseConvert) {
        super(context, layoutId, reuseConvert);
    }

    protected abstract void doLoadMore(T item, ViewGroup parent, int skip);

    /**
     * Rows are bound repeatedly while visible, so the lock and the item's loading flag ensure a
     * single request per placeholder. Skip is count minus the trailing placeholder: for example,
     * 20 messages plus the placeholder give skip 20.
     */
    protected final void loadMore(T item, ViewGroup parent) {
        synchronized (START_LOAD_LOCK) {
            if (!item.isLoading()) {
                doLoadMore(item, parent, getCount() - 1);
                item.setLoading(true);
            }
        }
    }
}
