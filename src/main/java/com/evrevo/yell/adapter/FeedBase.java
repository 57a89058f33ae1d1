package com.evrevo.yell.adapter;

import com.evrevo.yell.model.NamedEntity;

/**
 * Named feed entry with a fixed int type; the name goes into the inherited field.
 */
abstract class FeedBase extends NamedEntity {

    public final int type;

    protected FeedBase(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
