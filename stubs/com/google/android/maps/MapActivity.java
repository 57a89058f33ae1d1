// Stand-in for the Google Maps v1 add-on (com.google.android.maps.MapActivity): an Activity that may
// hold the stand-in MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
