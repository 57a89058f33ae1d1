// Stand-in for the Google Maps v1 add-on (com.google.android.maps.Overlay): a layer of the stand-in
// MapView that may take taps.
package com.google.android.maps;

public abstract class Overlay {

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
