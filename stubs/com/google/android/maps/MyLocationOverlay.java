// Stand-in for the Google Maps v1 add-on (com.google.android.maps.MyLocationOverlay): the user's
// place from the host's android LocationManager, its last known fix at first, then its updates
// while enabled. A tap near that place goes to dispatchTap().
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

    /** How far from the place a tap still hits it, in dp. */
    private static final int HIT_DP = 24;

    private final Context context;
    private final MapView mapView;
    private volatile Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Returns whether any enabled provider will give updates.
     */
    public synchronized boolean enableMyLocation() {
        LocationManager manager = manager();
        boolean listening = false;
        for (String provider : manager.getProviders(true)) {
            try {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (lastFix == null || known.getTime() > lastFix.getTime())) {
                    lastFix = known;
                }
                manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                // Without the location permission the host tells nothing.
            }
        }
        return listening;
    }

    public synchronized void disableMyLocation() {
        manager().removeUpdates(this);
    }

    public GeoPoint getMyLocation() {
        Location fix = lastFix;
        return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
    }

    public Location getLastFix() {
        return lastFix;
    }

    protected boolean dispatchTap() {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView map) {
        GeoPoint me = getMyLocation();
        if (me == null) {
            return false;
        }
        Point tap = map.getProjection().toPixels(p, null);
        Point place = map.getProjection().toPixels(me, null);
        float reach = HIT_DP * map.getResources().getDisplayMetrics().density;
        return Math.abs(tap.x - place.x) <= reach && Math.abs(tap.y - place.y) <= reach && dispatchTap();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        mapView.postInvalidate();
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
