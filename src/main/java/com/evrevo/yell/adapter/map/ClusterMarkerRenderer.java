package com.evrevo.yell.adapter.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.util.h;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import java.util.Collection;

/**
 * Tracks a single selected item and restyles markers when the selection moves. The selected marker
 * gets the active icon and the {0.5, 1} anchor, and every other marker gets its normal icon and
 * {0.5, 0.5}.
 */
public class ClusterMarkerRenderer extends com.google.maps.android.clustering.view.b<ClusterItemLocation> {

    private final com.google.maps.android.ui.b iconGenerator;

    private ClusterItemLocation selectedItem;
    private Drawable markerDrawable;
    private Bitmap markerBitmap;

    public ClusterMarkerRenderer(final Context context, final com.google.android.gms.maps.c map,
                                 final com.google.maps.android.clustering.c<ClusterItemLocation> clusterManager) {
        super(context, map, clusterManager);

        // Initialize cluster icon generator
        iconGenerator = new com.google.maps.android.ui.b(context);
        iconGenerator.a(CommonUtils.inflateLayout(context, R.layout.ru_yell_map_cluster_view));
        iconGenerator.a(context, R.style.ru_yell_map_cluster_text);
        iconGenerator.a(android.support.v4.content.a.a(context, R.drawable.ru_yell_map_cluster));
        iconGenerator.a(0, 0, 0, 0);

        // Load marker drawable
        markerDrawable = android.support.v4.content.a.a(context, R.drawable.ru_yell_map_marker);
    }

    /**
     * Selects the first item of the cluster, or null when the cluster is empty, and returns it.
     */
    public ClusterItemLocation selectFromCluster(final com.google.maps.android.clustering.a<ClusterItemLocation> cluster,
                                                 final com.google.maps.android.a.a_2 oldMarkers) {

        // This must run before selectedItem changes, because findSelectedMarker reads selectedItem
        // to find the marker that is about to lose its highlight.
        final h<com.google.android.gms.maps.model.c, Boolean> currentSelected = findSelectedMarker(oldMarkers);

        com.google.android.gms.maps.model.c clusterMarker = c(cluster);
        if (clusterMarker != null) {
            // Skip this when the marker is already the selected one, so it is not reverted and
            // then re-highlighted.
            if (shouldUpdateMarker(clusterMarker, currentSelected)) {
                applyMarkerState(currentSelected);
                updateMarker(clusterMarker, true, true);
            }
        } else {
            applyMarkerState(currentSelected);
        }

        // The first item is taken in the collection's iteration order.
        final Collection<ClusterItemLocation> markers = cluster.b();
        selectedItem = CommonUtils.isEmptyCollection(markers) ? null : markers.iterator().next();

        return selectedItem;
    }

    @Override
    protected void a(final com.google.maps.android.clustering.a<ClusterItemLocation> cluster, final MarkerOptions markerOptions) {
        final boolean selected = containsSelected(cluster);

        // Place the cluster marker at the center of its items' bounds
        final Collection<ClusterItemLocation> mapMarkersInCluster = cluster.b();
        // For an empty cluster the position already in markerOptions is kept.
        if (!CommonUtils.isEmptyCollection(mapMarkersInCluster)) {
            final LatLngBounds.a latLngBase = LatLngBounds.b();
            for (final ClusterItemLocation clusterItemLocation : mapMarkersInCluster) {
                latLngBase.a(clusterItemLocation.a());
            }
            markerOptions.a(latLngBase.a().c());
        }

        setAnchor(markerOptions, selected)
                .a(getClusterIcon(cluster, selected));
    }

    @Override
    protected void a(final ClusterItemLocation item, final MarkerOptions markerOptions) {
        final boolean selected = isSelected(item);

        setAnchor(markerOptions, selected)
                .a(item.toString())
                .a(getMarkerIcon(selected));
    }

    /**
     * A null argument only clears selectedItem. No marker is restyled, so the old highlight stays
     * until the next render.
     */
    public void selectItem(final ClusterItemLocation selectedMarker, final com.google.maps.android.a.a_2 oldMarkers) {
        if (selectedMarker == null) {
            selectedItem = null;
        } else {
            // This looks up the old selection before selectedItem is overwritten below.
            final h<com.google.android.gms.maps.model.c, Boolean> currentSelected = findSelectedMarker(oldMarkers);

            selectedItem = selectedMarker;
            com.google.android.gms.maps.model.c itemMarker = a(selectedItem);
            boolean isInCluster = false;
            if (itemMarker == null) {
                // This is the same lookup as above, but selectedItem now points at the new item.
                // So it finds the new item's marker, or the old marker whose cluster contains it.
                final h<com.google.android.gms.maps.model.c, Boolean> foundMarkerMarker = findSelectedMarker(oldMarkers);
                if (foundMarkerMarker != null) {
                    itemMarker = foundMarkerMarker.a;
                    isInCluster = foundMarkerMarker.b;
                }
            }

            if (itemMarker != null) {
                if (shouldUpdateMarker(itemMarker, currentSelected)) {
                    applyMarkerState(currentSelected);
                    updateMarker(itemMarker, true, isInCluster);
                }
            } else {
                applyMarkerState(currentSelected);
            }
        }
    }

    @Override
    protected boolean b(final com.google.maps.android.clustering.a<ClusterItemLocation> cluster) {
        // Returns true only when c() exceeds 2, and false for a null cluster.
        return cluster != null && cluster.c() > 2;
    }

    /**
     * isInCluster picks the cluster icon over the single-marker icon. The anchor is always
     * applied, even when no icon is produced.
     */
    private void updateMarker(final com.google.android.gms.maps.model.c marker,
                              final boolean selected, final boolean isInCluster) {
        final com.google.maps.android.clustering.a<ClusterItemLocation> cluster = isInCluster ? a(marker) : null;
        final float[] newAnchor = getAnchor(selected);
        final com.google.android.gms.maps.model.a icon = isInCluster ? getClusterIcon(cluster, selected) : getMarkerIcon(selected);
        if (icon != null) {
            marker.a(icon);
        }
        marker.a(newAnchor[0], newAnchor[1]);
    }

    private boolean shouldUpdateMarker(final com.google.android.gms.maps.model.c marker,
                                       final h<com.google.android.gms.maps.model.c, Boolean> currentSelected) {
        // A marker with nothing currently selected always qualifies. Otherwise the marker must
        // differ from the selected one.
        return marker != null && (currentSelected == null || !marker.equals(currentSelected.a));
    }

    private MarkerOptions setAnchor(final MarkerOptions markerOptions, final boolean selected) {
        final float[] anchor = getAnchor(selected);
        return markerOptions.a(anchor[0], anchor[1]);
    }

    private float[] getAnchor(final boolean selected) {
        // Selected markers use {0.5, 1} and unselected ones use {0.5, 0.5}.
        return new float[] {0.5f, selected ? 1 : 0.5f};
    }

    /**
     * This compares by identity, so an equal but distinct item does not count as selected.
     */
    private boolean isSelected(final ClusterItemLocation item) {
        return selectedItem != null
                && item != null
                && item == selectedItem;
    }

    /**
     * Returns false when nothing is selected, or when the cluster or its item collection is null.
     */
    private boolean containsSelected(final com.google.maps.android.clustering.a<ClusterItemLocation> cluster) {
        boolean selected = false;

        if (selectedItem != null && cluster != null) {
            final Collection<ClusterItemLocation> itemsInCluster = cluster.b();
            selected = itemsInCluster != null && itemsInCluster.contains(selectedItem);
        }

        return selected;
    }

    private com.google.android.gms.maps.model.a getClusterIcon(final com.google.maps.android.clustering.a<ClusterItemLocation> cluster,
                                                               final boolean selected) {

        final com.google.android.gms.maps.model.a icon;

        // A selected cluster shows the active marker icon in place of its count.
        if (selected) {
            icon = getActiveMarkerIcon();
        } else {
            final int count = cluster != null ? cluster.c() : 0;
            // A null cluster or a zero count gives an empty label. Otherwise the count becomes the
            // text, for example "5".
            final Bitmap clusterIcon = iconGenerator.a(count > 0 ? "" + count : "");
            icon = com.google.android.gms.maps.model.b.a(clusterIcon);
        }

        return icon;
    }

    private com.google.android.gms.maps.model.a getMarkerIcon(final boolean selected) {
        final com.google.android.gms.maps.model.a icon;

        if (selected) {
            icon = getActiveMarkerIcon();
        } else {
            // The drawable is drawn once at its intrinsic size, and the bitmap is reused for every
            // unselected single marker.
            if (markerBitmap == null || markerBitmap.isRecycled()) {
                Bitmap cacheBitmap = Bitmap.createBitmap(markerDrawable.getIntrinsicWidth(),
                        markerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cacheBitmap);
                markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                markerDrawable.draw(canvas);

                markerBitmap = cacheBitmap;
                markerDrawable = null;
            }
            icon = com.google.android.gms.maps.model.b.a(markerBitmap);
        }

        return icon;
    }

    private com.google.android.gms.maps.model.a getActiveMarkerIcon() {
        return com.google.android.gms.maps.model.b.a(R.drawable.ru_yell_map_marker_active);
    }

    /**
     * Returns null when nothing is selected or no marker is found. The flag is false when the
     * selected item has its own marker, and true when the marker comes from oldMarkers and its
     * cluster contains the item. The first match wins.
     */
    private h<com.google.android.gms.maps.model.c, Boolean> findSelectedMarker(final com.google.maps.android.a.a_2 oldMarkers) {
        h<com.google.android.gms.maps.model.c, Boolean> markerResult = null;
        if (selectedItem != null) {
            com.google.android.gms.maps.model.c itemMarker = a(selectedItem);
            if (itemMarker != null) {
                markerResult = h.a(itemMarker, false);
            } else {
                Collection<com.google.android.gms.maps.model.c> oldMarkersCollection = oldMarkers == null ? null : oldMarkers.b();
                if (oldMarkersCollection != null) {
                    for (final com.google.android.gms.maps.model.c oldMarker : oldMarkersCollection) {
                        final com.google.maps.android.clustering.a<ClusterItemLocation> cluster = a(oldMarker);
                        if (containsSelected(cluster)) {
                            markerResult = h.a(oldMarker, true);
                            break;
                        }
                    }
                }
            }
        }
        return markerResult;
    }

    /**
     * Reverts the previously selected marker, if any, to its unselected icon and anchor.
     */
    private void applyMarkerState(final h<com.google.android.gms.maps.model.c, Boolean> currentSelected) {
        if (currentSelected != null) {
            updateMarker(currentSelected.a, false, currentSelected.b);
        }
    }
}
