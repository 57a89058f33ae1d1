package com.evrevo.yell.model;

/**
 * A text that a user wrote about a target (company, event, thread...). `added` is in
 * milliseconds. An id of -1 marks the "load more" placeholder of a list.
 */
public abstract class TextEntity extends BaseModel implements LoadAwareItem {
    public String text;
    public long added;
    public long targetId;
    private boolean loading;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
