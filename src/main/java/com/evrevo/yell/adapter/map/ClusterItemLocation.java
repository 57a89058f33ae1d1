package com.evrevo.yell.adapter.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The position is fixed at construction, so a() always returns the same LatLng.
 */
public class ClusterItemLocation implements com.google.maps.android.clustering.b {

    private final LatLng position;

    public ClusterItemLocation(final LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng a() {
        return position;
    }

}
