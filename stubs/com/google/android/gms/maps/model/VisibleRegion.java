// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.VisibleRegion, the part
// of the world the stand-in map's view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{latLngBounds=" + latLngBounds + "}";
    }
}
