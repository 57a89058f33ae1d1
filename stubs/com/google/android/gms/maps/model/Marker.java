// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.Marker, a marker kept by
// the stand-in GoogleMap until it is removed or the map is cleared. The map draws nothing, so only
// the marker's place is kept.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;

    /**
     * Made by the stand-in GoogleMap.addMarker; mapMarkers is the map's list this marker is in.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
