/*
 * Static helpers that move the activity's shared MapView into a given container and fill it with
 * markers. One populate centres on a point at a fixed zoom; the others add company markers, split
 * into two overlays by the checkedIn flag or shown as one pin, and frame all company points on the
 * map by their bounding box. prepareMap runs first because it may clear the overlays read
 * afterwards.
 */
package com.evrevo.yell.map;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;

import java.util.ArrayList;
import java.util.List;

public class MapAdapter {
    private MapAdapter() {
    }

    public static MapView populate(final YellActivity ctx, ViewGroup container, GeoPoint point, boolean zoomIn) {
        MapView mapView = null;
        if (container != null) {
            mapView = prepareMap(ctx, container, true);
            // With zoomIn the zoom is four under the map's maximum, e.g. 17 for a maximum of 21;
            // otherwise the fixed level 10.
            final int mapMaxZoom = mapView.getMaxZoomLevel();
            setupMap(mapView, point, null, zoomIn? mapMaxZoom - 4 : 10);
        }
        return mapView;
    }

    public static void populate(final YellActivity ctx, final List<? extends CompanyShort> companies, final ViewGroup container, boolean countPoints, boolean clear) {
        populate(ctx, companies, container, false, countPoints, clear);
    }

    public static void populate(final YellActivity ctx,
                                final List<? extends CompanyShort> companies,
                                final ViewGroup container,
                                boolean isCheckins,
                                final boolean countPoints,
                                final boolean clear) {

        if (container != null) {
            // With clear false the existing overlays stay, and their points below still count
            // toward the bounds.
            final MapView mapView = prepareMap(ctx, container, clear);
            final List<Overlay> overlays = mapView.getOverlays();
            GeoPoint centerPoint = null;

            final List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
            // Points of every company overlay already on the map, check-in subclasses included,
            // are gathered first so new markers are framed together with old ones.
            for (Overlay o : overlays) {
                if (o instanceof CompaniesOverlay) {
                    CompaniesOverlay ovr = (CompaniesOverlay) o;
                    for (int idx = 0; idx < ovr.size(); ++idx) {
                        final GeoPoint point = ovr.getItem(idx).getPoint();
                        if (point != null) {
                            geoPoints.add(point);
                        }
                    }
                }
            }

            if (companies != null && !companies.isEmpty()) {
                if (countPoints) {
                    CompaniesOverlay ovr = isCheckins? new OtherCheckinsOverlay(ctx) : new CompaniesOverlay(ctx);
                    CompaniesOverlay ovrMine = new MyCheckinsOverlay(ctx);
                    // Companies with no point are skipped; centerPoint ends as the last added
                    // point, which is used only when at most one point is collected.
                    for (CompanyShort c : companies) {
                        if (c.point != null) {
                            final GeoPoint point = c.getPoint();
                            if (point != null) {
                                centerPoint = point;
                                geoPoints.add(point);
                                if (c.checkedIn) {
                                    ovrMine.addItem(c, geoPoints.size());
                                } else {
                                    ovr.addItem(c, geoPoints.size());
                                }
                            }
                        }
                    }
                    overlays.add(ovr);
                    overlays.add(ovrMine);
                } else {
                    SinglePointOverlay<CompanyShort> ovr = new SinglePointOverlay<CompanyShort>(ctx) {
                        @Override
                        protected OverlayItem createItem(CompanyShort companyShort) {
                            return CompaniesOverlay.createOverlayItem(companyShort);
                        }
                    };
                    // Only the first company is shown, and nothing is added when it has no point.
                    CompanyShort c = companies.get(0);
                    if (c.point != null) {
                        centerPoint = c.getPoint();
                        ovr.setItem(c);
                        overlays.add(ovr);
                    }
                }
            }

            ImHereOverlay myLocationOverlay = ctx.getMyLocationOverlay();
            GeoPoint myPoint = myLocationOverlay == null? null : myLocationOverlay.getMyLocation();

            int[] borderPoints = null;
            int zoomBoost;
            // Example: latitudes 1,000,000 and 3,000,000 give centre latitude 2,000,000 and a
            // latitude span of 2,000,000 for zoomToSpan.
            if (geoPoints.size() > 1) {
                int maxLat = Integer.MIN_VALUE, minLat = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE;
                for (GeoPoint point : geoPoints) {
                    minLat = Math.min(minLat, point.getLatitudeE6());
                    maxLat = Math.max(maxLat, point.getLatitudeE6());
                    minLon = Math.min(minLon, point.getLongitudeE6());
                    maxLon = Math.max(maxLon, point.getLongitudeE6());
                }
                centerPoint = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
                borderPoints = new int[] {maxLat, minLat, maxLon, minLon};
                // With exactly two points the fitted zoom is lowered by one level; three or more
                // keep it.
                if (geoPoints.size() > 2) {
                    zoomBoost = 0;
                } else {
                    zoomBoost = -1;
                }
                // The bounds checks are strict, so a location exactly on the box edge is not
                // shown, and the overlay is never added twice.
                if (myPoint != null && !overlays.contains(myLocationOverlay)) {
                    final int lat = myPoint.getLatitudeE6();
                    final int lon = myPoint.getLongitudeE6();
                    // show my location only if it lies within the bounds of the shown companies
                    if (lat < borderPoints[0] && lat > borderPoints[1] && lon < borderPoints[2] && lon > borderPoints[3]) {
                        overlays.add(myLocationOverlay);
                    }
                }
            } else {
                // Here zoomBoost is an absolute level, not an offset, because without borderPoints
                // setupMap passes it straight to setZoom.
                zoomBoost = mapView.getMaxZoomLevel() - 4;
                if (myPoint != null) {
                    if (!overlays.contains(myLocationOverlay)) {
                        overlays.add(myLocationOverlay);
                    }
                    // With no company point the map centres on the user; with neither, the centre
                    // is left unchanged.
                    if (centerPoint == null) {
                        centerPoint = myPoint;
                    }
                }
            }

            setupMap(mapView, centerPoint, borderPoints, zoomBoost);
        }
    }

    /**
     * The view is detached from any other parent before being added, since a view can have only
     * one parent; if container already holds it, it is not moved.
     */
    private static MapView prepareMap(final YellActivity ctx, final ViewGroup container, final boolean cleanMap) {
        final MapView mapView = ctx.getMapView();
        boolean addMapToContainer = container.indexOfChild(mapView) < 0;
        if (addMapToContainer) {
            final ViewParent parent = mapView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mapView);
            }
            container.addView(mapView);
        }
        final View btnReload = container.findViewById(R.id.btn_map_reload);
        // A visible reload button is raised above a newly added map so it stays tappable.
        if (btnReload != null && btnReload.getVisibility() == View.VISIBLE) {
            container.bringChildToFront(btnReload);
        }
        if (cleanMap) {
            mapView.getOverlays().clear();
            mapView.postInvalidate();
        }
        return mapView;
    }

    /**
     * browserPoints is {maxLat, minLat, maxLon, minLon}; when present the span is fitted first and
     * the resulting level shifted by zoomBoost, otherwise zoomBoost is the zoom level itself.
     */
    private static void setupMap(final MapView mapView, final GeoPoint centerPoint, final int[] browserPoints, final int zoomBoost) {
        final MapController mapController = mapView.getController();

        if (centerPoint != null) {
            mapController.setCenter(centerPoint);
        }
        if (browserPoints != null && browserPoints.length == 4) {
            mapController.zoomToSpan(Math.abs(browserPoints[0] - browserPoints[1]), Math.abs(browserPoints[2] - browserPoints[3]));
            mapController.setZoom(mapView.getZoomLevel() + zoomBoost);
        } else {
            mapController.setZoom(zoomBoost);
        }

        mapView.postInvalidate();
    }

}
