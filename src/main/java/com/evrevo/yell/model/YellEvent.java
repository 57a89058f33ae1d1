package com.evrevo.yell.model;

/**
 * An event of the events list. `when` is in milliseconds; `lastPhoto` is the list thumbnail.
 */
public class YellEvent extends NamedEntity implements LoadAwareItem {
    public long when;
    public long editionId;
    public String lastPhoto;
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

    /**
     * The id of -1 marks the "load more" placeholder.
     */
    public static YellEvent empty() {
        final YellEvent ev = new YellEvent();
        ev.id = -1L;
        return ev;
    }
}
