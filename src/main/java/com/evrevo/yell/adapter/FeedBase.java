package com.evrevo.yell.adapter;

import com.evrevo.yell.model.NamedEntity;

/**
 * Named menu entry with a fixed icon resource; the name goes into the inherited field.
 */
abstract class FeedBase extends NamedEntity {

    public final int iconResId;

    protected FeedBase(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }
}
