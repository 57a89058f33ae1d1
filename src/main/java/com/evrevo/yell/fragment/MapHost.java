package com.evrevo.yell.fragment;

import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;

/**
 * Host for google map
 * 
 */
public interface MapHost extends com.google.android.gms.maps.e {
	
	/**
	 * Options for the map.
	 */
	GoogleMapOptions getMapOptions();

	View getMapView();

	com.google.android.gms.maps.g getMap();
	
	void setMap(com.google.android.gms.maps.g map);
}
