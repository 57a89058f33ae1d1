// Stand-in for the Google Maps v1 add-on (com.google.android.maps.ItemizedOverlay): an overlay of
// items read by populate(), each drawn as its marker at its point; a tap inside an item's marker (the
// marker drawable's bounds placed at the item's point) goes to onTap(index), the topmost item first.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Bounds the drawable so that its bottom centre sits on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); ++i) {
            items.add(createItem(i));
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** Draws each item's marker at its point, as the map draws its overlays. */
    void drawItems(Canvas canvas, MapView mapView) {
        Projection projection = mapView.getProjection();
        for (Item item : items) {
            Point at = projection.toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(at.x, at.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Rect marker = defaultMarker.getBounds();
        for (int i = items.size() - 1; i >= 0; --i) {
            Point at = projection.toPixels(items.get(i).getPoint(), null);
            if (marker.contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
