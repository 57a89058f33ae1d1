/*
 * Clusters at a raised zoom: zooms above 1 are multiplied by 1.5 (10 becomes 15), others gain 1
 * (0.5 becomes 1.5).
 */
package com.evrevo.yell.adapter.map;

import java.util.Set;

public class ScaledDistanceAlgorithm extends com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm<ClusterItemLocation> {

    @Override
    public Set<? extends com.google.maps.android.clustering.Cluster<ClusterItemLocation>> getClusters(final double zoom) {
        double currentZoom;
        if (zoom > 1) {
            currentZoom = 1.5 * zoom;
        } else {
            currentZoom = zoom + 1;
        }
        return super.getClusters(currentZoom);
    }

}
