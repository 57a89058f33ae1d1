// Stand-in for Google Play services: com.google.android.gms.location.LocationRequest. The stand-in
// provider asks the host for updates at the interval; the host's providers set the accuracy.
package com.google.android.gms.location;

public final class LocationRequest {

    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
