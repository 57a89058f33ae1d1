/*
 * A serializable latitude/longitude pair in degrees that can be turned into a map GeoPoint.
 */
package com.evrevo.yell.model;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public class WGS implements Serializable {
    public final double lat;
    public final double lon;

    public WGS(final double lat, final double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Returns null unless both coordinates are above zero. Otherwise it scales degrees to
     * microdegrees and truncates, so 55.75 and 37.5 become GeoPoint(55750000, 37500000).
     */
    public GeoPoint getGeoPoint() {
        final boolean positiveIsOk = !(lat <= 0) && !(lon <= 0);
        return positiveIsOk ? new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)) : null;
    }
}
