package com.evrevo.common.adapter;

import java.lang.ref.WeakReference;

/**
 * The listener is held weakly. getListener returns null once the listener is collected, so callers
 * must check for null.
 */
public abstract class WeakDataListAdapter<T, D> extends DataListAdapter<T, D> {
    
    private final WeakReference<ReviewHolder.ReviewActions> listenerRef;
    
    protected WeakDataListAdapter(ReviewHolder.ReviewActions listener) {
        super();
        listenerRef = new WeakReference<>(listener);
    }
    
    protected final ReviewHolder.ReviewActions getListener() {
        return listenerRef.get();
    }
    
}
