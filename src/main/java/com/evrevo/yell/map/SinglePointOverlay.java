/*
 * Overlay holding at most one item of any type, which subclasses turn into a map marker.
 */
package com.evrevo.yell.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.evrevo.yell.R;

public abstract class SinglePointOverlay<T> extends ItemizedOverlay {
    private T item;

    public SinglePointOverlay(Context ctx) {
        this(ctx.getResources().getDrawable(R.drawable.mark_on_map));
    }

    public SinglePointOverlay(Drawable drawable) {
        super(boundCenterBottom(drawable));
    }

    @Override
    protected OverlayItem createItem(int i) {
        // The index is ignored since there is at most one item; with no item size() is 0.
        return item == null? null : createItem(item);
    }

    @Override
    public int size() {
        return item == null? 0 : 1;
    }

    protected abstract OverlayItem createItem(T item);

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        // Calling populate() after each change makes the map re-read the marker; setting null
        // removes it.
        this.item = item;
        populate();
    }

}
