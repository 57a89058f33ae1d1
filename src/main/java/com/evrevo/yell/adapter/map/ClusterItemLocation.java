package com.evrevo.yell.adapter.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The position is fixed at construction, so getPosition() always returns the same LatLng.
 */
public class ClusterItemLocation implements com.google.maps.android.clustering.ClusterItem {

    private final LatLng position;

    public ClusterItemLocation(final LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

}
