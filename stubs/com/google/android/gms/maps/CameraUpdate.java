// Stand-in for Google Play services Maps: com.google.android.gms.maps.CameraUpdate, a camera move
// made by CameraUpdateFactory and done by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * A new target keeps the zoom. Bounds give the deepest zoom at which they fit into the given
     * size less the padding on each side, centred on the bounds.
     */
    CameraPosition apply(CameraPosition camera, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, camera.zoom);
        }
        double west = Projection.x(bounds.southwest.longitude);
        double spanX = Projection.x(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1d;
        }
        double top = Projection.y(bounds.northeast.latitude);
        double spanY = Projection.y(bounds.southwest.latitude) - top;
        double fitX = Math.max(1, width - 2 * padding) / (spanX * Projection.worldPixels(0, density));
        double fitY = Math.max(1, height - 2 * padding) / (spanY * Projection.worldPixels(0, density));
        double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2d);
        float clamped = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return CameraPosition.fromLatLngZoom(Projection.toLatLng(west + spanX / 2, top + spanY / 2), clamped);
    }
}
