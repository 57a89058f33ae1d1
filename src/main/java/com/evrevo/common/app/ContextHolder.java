/*
 * Base for helpers that keep a typed Context, fixed when constructed and readable by subclasses.
 */
package com.evrevo.common.app;

import android.content.Context;

public abstract class ContextHolder<A extends Context> {
    
    protected final A context;
    
    protected ContextHolder(A context) {
        super();
        this.context = context;
    }
}
