// Stand-in for Google Play services Maps: com.google.android.gms.maps.Projection, a snapshot of the
// stand-in map's camera and view size that turns screen pixels into points and back (Web Mercator,
// a world 256 dp wide at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldPixels;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        worldPixels = worldPixels(camera.zoom, density);
        centerX = x(camera.target.longitude) * worldPixels;
        centerY = y(camera.target.latitude) * worldPixels;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng((centerX + point.x - width / 2d) / worldPixels, (centerY + point.y - height / 2d) / worldPixels);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(x(location.longitude) * worldPixels - centerX + width / 2d),
                (int) Math.round(y(location.latitude) * worldPixels - centerY + height / 2d));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = fromScreenLocation(new Point(width, height));
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomRight.latitude, topLeft.longitude),
                new LatLng(topLeft.latitude, bottomRight.longitude)));
    }

    static double worldPixels(double zoom, float density) {
        return 256d * density * Math.pow(2d, zoom);
    }

    /** Longitude as a share of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** Latitude as a share of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh((0.5d - y) * 2d * Math.PI))), x * 360d - 180d);
    }
}
