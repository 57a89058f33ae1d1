// Stand-in for the Google Maps v1 add-on (com.google.android.maps.MapController): moves the stand-in
// MapView's centre and zoom.
package com.google.android.maps;

public final class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * The stand-in shows no animation, so the map is centred at once.
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /**
     * Returns the level set, within 1 and the map's maximum.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * Zooms to the deepest level at which the spans around the centre fit the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double latitude = mapView.getMapCenter().getLatitudeE6() / 1E6;
        double spanX = lonSpanE6 / 1E6 / 360d;
        double spanY = Math.abs(MapView.y(latitude - latSpanE6 / 2E6) - MapView.y(latitude + latSpanE6 / 2E6));
        int zoom = mapView.getMaxZoomLevel();
        while (zoom > 1 && (spanX * MapView.worldPixels(zoom) > mapView.width()
                || spanY * MapView.worldPixels(zoom) > mapView.height())) {
            --zoom;
        }
        mapView.setZoom(zoom);
    }
}
