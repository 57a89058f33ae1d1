// Stand-in for Google Play services Maps: com.google.android.gms.maps.GoogleMapOptions, the settings
// a SupportMapFragment's map starts with. The stand-in map draws no tiles or controls and takes only
// taps and drags, so scroll gestures are the one setting it keeps.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    boolean scrollGesturesEnabled = true;

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }
}
