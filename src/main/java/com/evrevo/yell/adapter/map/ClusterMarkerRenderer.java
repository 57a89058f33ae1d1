/*
 * Draws map clusters and single items with their own icons and anchors, and highlights one
 * selected item. selectedItem holds the selection: the two onBefore…Rendered hooks read it when
 * markers are built, while selectItem and selectFromCluster change it and restyle markers already
 * on the map. Each of those two first finds the marker highlighted now, which is either the item's
 * own marker or the first marker in oldMarkers whose cluster holds it. It resets that marker to
 * the unselected look, then gives the new marker the selected look. Selected markers use a fixed
 * resource icon anchored at bottom-centre; unselected ones are centred, clusters showing their
 * item count and single items a cached bitmap.
 */
package com.evrevo.yell.adapter.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import java.util.Collection;

public class ClusterMarkerRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<ClusterItemLocation> {

    /**
     * Built once in the constructor and reused by getClusterIcon to render the count of each
     * unselected cluster.
     */
    private final com.google.maps.android.ui.IconGenerator iconGenerator;

    private ClusterItemLocation selectedItem;
    /**
     * Used only to draw markerBitmap the first time it is needed; getMarkerIcon then sets it to
     * null.
     */
    private Drawable markerDrawable;
    private Bitmap markerBitmap;

    public ClusterMarkerRenderer(final Context context, final com.google.android.gms.maps.GoogleMap map,
                                 final com.google.maps.android.clustering.ClusterManager<ClusterItemLocation> clusterManager) {
        super(context, map, clusterManager);

        // Initialize cluster icon generator
        iconGenerator = new com.google.maps.android.ui.IconGenerator(context);
        iconGenerator.setContentView(CommonUtils.inflateLayout(context, R.layout.ru_yell_map_cluster_view));
        iconGenerator.setTextAppearance(context, R.style.ru_yell_map_cluster_text);
        iconGenerator.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ru_yell_map_cluster));
        iconGenerator.setContentPadding(0, 0, 0, 0);

        // Load marker drawable
        markerDrawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ru_yell_map_marker);
    }

    /**
     * Makes the cluster's first item the selection and returns it, or null for an empty cluster.
     * The previous marker is found before selectedItem is overwritten, because findSelectedMarker
     * looks it up through the old value.
     */
    public ClusterItemLocation selectFromCluster(final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster,
                                                 final com.google.maps.android.MarkerManager.Collection oldMarkers) {

        final Pair<com.google.android.gms.maps.model.Marker, Boolean> currentSelected = findSelectedMarker(oldMarkers);

        com.google.android.gms.maps.model.Marker clusterMarker = getMarker(cluster);
        if (clusterMarker != null) {
            // Skipped when the cluster's marker is already the highlighted one, so it is not reset
            // and selected again.
            if (shouldUpdateMarker(clusterMarker, currentSelected)) {
                applyMarkerState(currentSelected);
                // With isInCluster true, updateMarker looks the cluster up from the marker; as it
                // is selected, it gets the active icon anchored at (0.5, 1).
                updateMarker(clusterMarker, true, true);
            }
        } else {
            // No marker exists for this cluster, so only the old highlight is cleared.
            applyMarkerState(currentSelected);
        }

        final Collection<ClusterItemLocation> markers = cluster.getItems();
        // The selection is whichever item the collection's iterator yields first.
        selectedItem = CommonUtils.isEmptyCollection(markers) ? null : markers.iterator().next();

        return selectedItem;
    }

    @Override
    protected void onBeforeClusterRendered(final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster, final MarkerOptions markerOptions) {
        final boolean selected = containsSelected(cluster);

        // Place the cluster marker at the center of its items' bounds
        final Collection<ClusterItemLocation> mapMarkersInCluster = cluster.getItems();
        // E.g. items at (10, 30) and (20, 40) give bounds whose centre is (15, 35); for an empty
        // cluster the position set by the library is kept.
        if (!CommonUtils.isEmptyCollection(mapMarkersInCluster)) {
            final LatLngBounds.Builder latLngBase = LatLngBounds.builder();
            for (final ClusterItemLocation clusterItemLocation : mapMarkersInCluster) {
                latLngBase.include(clusterItemLocation.getPosition());
            }
            markerOptions.position(latLngBase.build().getCenter());
        }

        setAnchor(markerOptions, selected)
                .icon(getClusterIcon(cluster, selected));
    }

    @Override
    protected void onBeforeClusterItemRendered(final ClusterItemLocation item, final MarkerOptions markerOptions) {
        // Compares by reference, so only the same ClusterItemLocation instance counts as selected.
        final boolean selected = isSelected(item);

        setAnchor(markerOptions, selected)
                .title(item.toString())
                .icon(getMarkerIcon(selected));
    }

    /**
     * A null argument clears selectedItem without restyling anything, so markers keep their look
     * until the library renders them again.
     */
    public void selectItem(final ClusterItemLocation selectedMarker, final com.google.maps.android.MarkerManager.Collection oldMarkers) {
        if (selectedMarker == null) {
            selectedItem = null;
        } else {
            final Pair<com.google.android.gms.maps.model.Marker, Boolean> currentSelected = findSelectedMarker(oldMarkers);

            selectedItem = selectedMarker;
            // Null when the item is not drawn as its own marker; the second search then runs with
            // the new selectedItem. As getMarker already returned null, it scans oldMarkers and
            // returns the cluster marker holding the item, flagged true.
            com.google.android.gms.maps.model.Marker itemMarker = getMarker(selectedItem);
            boolean isInCluster = false;
            if (itemMarker == null) {
                final Pair<com.google.android.gms.maps.model.Marker, Boolean> foundMarkerMarker = findSelectedMarker(oldMarkers);
                if (foundMarkerMarker != null) {
                    itemMarker = foundMarkerMarker.first;
                    isInCluster = foundMarkerMarker.second;
                }
            }

            if (itemMarker != null) {
                // Skipped when the new item's marker is already highlighted.
                if (shouldUpdateMarker(itemMarker, currentSelected)) {
                    applyMarkerState(currentSelected);
                    // isInCluster picks a cluster icon or the single-item icon for the marker.
                    updateMarker(itemMarker, true, isInCluster);
                }
            } else {
                applyMarkerState(currentSelected);
            }
        }
    }

    /**
     * E.g. two items close together are drawn as two single markers, while three become one
     * cluster marker.
     */
    @Override
    protected boolean shouldRenderAsCluster(final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster) {
        // Returns true only when getSize() exceeds 2, and false for a null cluster.
        return cluster != null && cluster.getSize() > 2;
    }

    /**
     * Restyles a marker already on the map; a cluster marker gets its cluster back from the
     * renderer so its count can be redrawn when unselected.
     */
    private void updateMarker(final com.google.android.gms.maps.model.Marker marker,
                              final boolean selected, final boolean isInCluster) {
        final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster = isInCluster ? getCluster(marker) : null;
        final float[] newAnchor = getAnchor(selected);
        final com.google.android.gms.maps.model.BitmapDescriptor icon = isInCluster ? getClusterIcon(cluster, selected) : getMarkerIcon(selected);
        if (icon != null) {
            marker.setIcon(icon);
        }
        marker.setAnchor(newAnchor[0], newAnchor[1]);
    }

    /**
     * True when no marker is highlighted or this marker differs from it; false for a null marker.
     */
    private boolean shouldUpdateMarker(final com.google.android.gms.maps.model.Marker marker,
                                       final Pair<com.google.android.gms.maps.model.Marker, Boolean> currentSelected) {
        return marker != null && (currentSelected == null || !marker.equals(currentSelected.first));
    }

    private MarkerOptions setAnchor(final MarkerOptions markerOptions, final boolean selected) {
        final float[] anchor = getAnchor(selected);
        return markerOptions.anchor(anchor[0], anchor[1]);
    }

    /**
     * Selected gives (0.5, 1), putting the icon's bottom centre on the position; unselected gives
     * (0.5, 0.5), centring it.
     */
    private float[] getAnchor(final boolean selected) {
        return new float[] {0.5f, selected ? 1 : 0.5f};
    }

    private boolean isSelected(final ClusterItemLocation item) {
        return selectedItem != null
                && item != null
                && item == selectedItem;
    }

    /**
     * Collection.contains uses equals, which ClusterItemLocation does not override, so this also
     * matches by instance.
     */
    private boolean containsSelected(final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster) {
        boolean selected = false;

        if (selectedItem != null && cluster != null) {
            final Collection<ClusterItemLocation> itemsInCluster = cluster.getItems();
            selected = itemsInCluster != null && itemsInCluster.contains(selectedItem);
        }

        return selected;
    }

    private com.google.android.gms.maps.model.BitmapDescriptor getClusterIcon(final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster,
                                                               final boolean selected) {

        final com.google.android.gms.maps.model.BitmapDescriptor icon;

        // A selected cluster shows the same active icon as a selected item, with no count.
        if (selected) {
            icon = getActiveMarkerIcon();
        } else {
            final int count = cluster != null ? cluster.getSize() : 0;
            // A cluster of 7 gets the text "7"; a null cluster or a size of 0 gets empty text.
            final Bitmap clusterIcon = iconGenerator.makeIcon(count > 0 ? "" + count : "");
            icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(clusterIcon);
        }

        return icon;
    }

    private com.google.android.gms.maps.model.BitmapDescriptor getMarkerIcon(final boolean selected) {
        final com.google.android.gms.maps.model.BitmapDescriptor icon;

        if (selected) {
            icon = getActiveMarkerIcon();
        } else {
            // The bitmap is built at the drawable's intrinsic size and reused until it is
            // recycled.
            if (markerBitmap == null || markerBitmap.isRecycled()) {
                Bitmap cacheBitmap = Bitmap.createBitmap(markerDrawable.getIntrinsicWidth(),
                        markerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cacheBitmap);
                markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                markerDrawable.draw(canvas);

                markerBitmap = cacheBitmap;
                markerDrawable = null;
            }
            icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBitmap);
        }

        return icon;
    }

    private com.google.android.gms.maps.model.BitmapDescriptor getActiveMarkerIcon() {
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ru_yell_map_marker_active);
    }

    /**
     * Returns (the item's own marker, false), or (the first marker in oldMarkers whose cluster
     * contains the selection, true). Returns null when there is no selection, oldMarkers is null
     * or nothing matches.
     */
    private Pair<com.google.android.gms.maps.model.Marker, Boolean> findSelectedMarker(final com.google.maps.android.MarkerManager.Collection oldMarkers) {
        Pair<com.google.android.gms.maps.model.Marker, Boolean> markerResult = null;
        if (selectedItem != null) {
            com.google.android.gms.maps.model.Marker itemMarker = getMarker(selectedItem);
            if (itemMarker != null) {
                markerResult = Pair.create(itemMarker, false);
            } else {
                Collection<com.google.android.gms.maps.model.Marker> oldMarkersCollection = oldMarkers == null ? null : oldMarkers.getMarkers();
                if (oldMarkersCollection != null) {
                    for (final com.google.android.gms.maps.model.Marker oldMarker : oldMarkersCollection) {
                        final com.google.maps.android.clustering.Cluster<ClusterItemLocation> cluster = getCluster(oldMarker);
                        if (containsSelected(cluster)) {
                            markerResult = Pair.create(oldMarker, true);
                            break;
                        }
                    }
                }
            }
        }
        return markerResult;
    }

    /**
     * Draws the given marker in the unselected state; the Boolean picks a cluster or single-item
     * icon, and null does nothing.
     */
    private void applyMarkerState(final Pair<com.google.android.gms.maps.model.Marker, Boolean> currentSelected) {
        if (currentSelected != null) {
            updateMarker(currentSelected.first, false, currentSelected.second);
        }
    }
}
