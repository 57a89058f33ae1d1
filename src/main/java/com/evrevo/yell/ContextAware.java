/*
 * Base class holding the YellActivity given at construction as ctx.
 */
package com.evrevo.yell;

public class ContextAware {
    protected final YellActivity ctx;

    public ContextAware(YellActivity activity) {
        this.ctx = activity;
    }
}
