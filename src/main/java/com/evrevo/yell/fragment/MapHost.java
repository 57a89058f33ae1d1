/*
 * Contract for a screen hosting a Google map: it supplies map options and the map view, holds the
 * SupportMapFragment through getMap and setMap, and is told when the map is ready through
 * OnMapReadyCallback.
 */
package com.evrevo.yell.fragment;

import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Host for google map
 * 
 */
public interface MapHost extends OnMapReadyCallback {
	
	GoogleMapOptions getMapOptions();

	View getMapView();

	SupportMapFragment getMap();
	
	void setMap(SupportMapFragment map);
}
