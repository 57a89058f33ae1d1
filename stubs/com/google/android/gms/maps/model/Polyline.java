// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Polyline, the points of a
// line added to the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;

    /**
     * Made by the stand-in GoogleMap.addPolyline from a copy of the options' points.
     */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
