/*
 * An abstract base for fragments that show a saved point on a full-screen Google map. The point
 * survives state saves, and subclasses read it through getPoint. As a MapHost, it receives the
 * SupportMapFragment through setMap and exposes the map container found in onViewReady. On resume,
 * it posts a MapLoaderTask after 400 ms. onMapReady configures the map, consumes marker taps and
 * centres the camera on the point.
 */
package com.evrevo.yell.fragment.company;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.MapHost;

abstract class CompanyMapFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, MapHost {

    private SupportMapFragment googleMap;
    private LatLng point;
    private View mapContainer;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_on_map;
    }

    @Override
    public SupportMapFragment getMap() {
        return googleMap;
    }

    @Override
    protected void onSaveCustomState(final Bundle outState) {
        writeParcelable(outState, ExtraKey.POINT, point);
        super.onSaveCustomState(outState);
    }

    @Override
    protected void onRestoreCustomState(final Bundle savedState, final boolean hasSavedState) {
        super.onRestoreCustomState(savedState, hasSavedState);
        // Without saved state, an already-set point is kept; otherwise it is read again.
        if (!hasSavedState && point != null) {
            return;
        }
        point = readValue(LatLng.class, savedState, ExtraKey.POINT, hasSavedState);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        YellViewHelper.configureMap(map, true);
        map.setOnMarkerClickListener(this);
        if (point != null) {
            // The camera is sized from the activity's content area, so the default radius fits the
            // visible screen.
            map.moveCamera(YellViewHelper.cameraForDefaultRadius(point,
                    getMainActivity().getUiController().getContentSize(), getMainActivity()));
            map.stopAnimation();
        }
    }

    @Override
    public void setMap(final SupportMapFragment map) {
        googleMap = map;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning true consumes every marker tap.
        return true;
    }

    @Override
    protected void onViewReady(final View view) {
        super.onViewReady(view);
        mapContainer = view.findViewById(R.id.ru_yell_fullscreen_map);
    }

    @Override
    public View getMapView() {
        return mapContainer;
    }

    @Override
    public GoogleMapOptions getMapOptions() {
        return null;
    }

    protected final LatLng getPoint() {
        return point;
    }

    @Override
    public void onDestroyView() {
        // The map reference is dropped before the view is destroyed, so no stale map fragment
        // outlives its view.
        googleMap = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapContainer is set in onViewReady, which this call relies on having run before
        // onResume. The loader runs 400 ms after each resume.
        mapContainer.postDelayed(new BaseFragment.MapLoaderTask<>(this), 400L);
    }
}
