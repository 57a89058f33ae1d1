// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Polyline, the points of a
// line kept by the stand-in GoogleMap until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> mapPolylines;

    /**
     * Made by the stand-in GoogleMap.addPolyline from a copy of the options' points; mapPolylines is
     * the map's list this line is in.
     */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.mapPolylines = mapPolylines;
        points = new ArrayList<LatLng>(options.getPoints());
    }

    public void remove() {
        mapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
