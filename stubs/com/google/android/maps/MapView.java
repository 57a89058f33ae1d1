// Stand-in for the Google Maps v1 add-on (com.google.android.maps.MapView): a FrameLayout that draws
// no tiles but keeps a centre, a zoom level and overlays, and draws the markers of its item overlays.
// Its projection is Web Mercator, a world 256 px wide at zoom 0, around the centre; before layout the
// screen's size stands for the view's.
// A tap goes to the overlays, the top one first, until one takes it; a drag pans the centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * The stand-in shows no zoom controls; the zoom changes through the controller only.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public Projection getProjection() {
        final double world = worldPixels(zoom);
        final double centerX = x(center.getLongitudeE6() / 1E6) * world;
        final double centerY = y(center.getLatitudeE6() / 1E6) * world;
        final int width = width();
        final int height = height();
        return new Projection() {
            @Override
            public GeoPoint fromPixels(int x, int y) {
                double worldX = (centerX + x - width / 2d) / world;
                double worldY = (centerY + y - height / 2d) / world;
                double latitude = Math.toDegrees(Math.atan(Math.sinh((0.5d - worldY) * 2d * Math.PI)));
                return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round((worldX * 360d - 180d) * 1E6));
            }

            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point point = out != null ? out : new Point();
                point.set((int) Math.round(x(in.getLongitudeE6() / 1E6) * world - centerX + width / 2d),
                        (int) Math.round(y(in.getLatitudeE6() / 1E6) * world - centerY + height / 2d));
                return point;
            }
        };
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            if (overlay instanceof ItemizedOverlay) {
                ((ItemizedOverlay<?>) overlay).drawItems(canvas, this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.hypot(x - downX, y - downY) > slop;
                if (dragging) {
                    setCenter(getProjection().fromPixels(Math.round(width() / 2f + lastX - x), Math.round(height() / 2f + lastY - y)));
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint point = getProjection().fromPixels(Math.round(x), Math.round(y));
                    List<Overlay> layers = new ArrayList<Overlay>(overlays);
                    for (int i = layers.size() - 1; i >= 0 && !layers.get(i).onTap(point, this); --i) {
                        // The overlay under the top one gets the tap next.
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    void setCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(1, Math.min(MAX_ZOOM, level));
        postInvalidate();
        return zoom;
    }

    int width() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    static double worldPixels(int zoom) {
        return 256d * Math.pow(2d, zoom);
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
}
