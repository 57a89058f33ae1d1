/*
 * Holds an object only weakly. A null object stores no reference, so getReferent returns null,
 * just as it does after clear or after collection.
 */
package com.evrevo.common.app;

import java.lang.ref.WeakReference;

public abstract class WeakRefHolder<T> {
    private final WeakReference<T> referent;
    
    protected WeakRefHolder(T object) {
        super();
        referent = object == null?null:new WeakReference<T>(object);
    }
    
    protected final T getReferent() {
        return referent != null?referent.get():null;
    }
    
    protected final void clear() {
        if (referent != null) referent.clear();
    }
    
}
