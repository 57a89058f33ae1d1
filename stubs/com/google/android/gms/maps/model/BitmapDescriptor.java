// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.BitmapDescriptor, a
// marker image. The stand-in map draws no markers, so it keeps no image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
