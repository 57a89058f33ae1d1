// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.MarkerOptions, what
// GoogleMap.addMarker places. The stand-in map draws nothing, so only the place is kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
