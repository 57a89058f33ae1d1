// Stand-in for Google Play services: com.google.android.gms.location.LocationServices. The fused
// provider answers with what the host's android LocationManager knows: its newest last known fix,
// and the updates of every enabled provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();

    public static final FusedLocationProviderApi FusedLocationApi = new HostLocationProvider();

    private LocationServices() {
    }

    private static final class HostLocationProvider implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwarders =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location newest = null;
            // Picks the newest last known fix over the host's enabled providers; unlike the real
            // API, the client need not be connected.
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                } catch (SecurityException e) {
                    // Without the location permission the host tells nothing.
                }
            }
            return newest;
        }

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = listener::onLocationChanged;
            forwarders.put(listener, forwarder);
            LocationManager manager = manager(client);
            for (String provider : manager.getProviders(true)) {
                try {
                    // Updates arrive on the main looper here, not on the calling thread's looper
                    // as with the real API, and the minimum distance is always zero.
                    manager.requestLocationUpdates(provider, request.interval, 0f, forwarder, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // Without the location permission the host sends no updates.
                }
            }
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
