package com.evrevo.yell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.remote.TrackingIntentService;

/**
 * Receives fixes from both the framework LocationManager and the fused provider through the same
 * onLocationChanged, so either source updates the shared state.
 */
public class YellLocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

	/**
	 * Hands bound in-process clients the service's latest fix and accuracy.
	 */
	public static class LocationBinder extends Binder {
		private final YellLocationService service;
		
		LocationBinder(final YellLocationService service) {
			this.service = service;
		}
		
		public LatLng getLocation() {
			return service.getLastLatLng();
		}
		
		public int getAccuracy() {
			return service.getAccuracyMeters();
		}
	}
	
    /**
     * lastLatLng and accuracy are guarded by lock, because Binder calls read them while location
     * callbacks write them.
     */
    private LatLng lastLatLng;
    private float accuracy;
    private final Object lock = new Object();
    private boolean tracking;
    private GoogleApiClient apiClient;
    private LocationManager locationManager;
    /**
     * Time of the last fix sent to TrackingIntentService. It is persisted so the 15-minute
     * throttle still applies after a restart.
     */
    private long lastUpdateTime;
    private LocationBinder binder;
    
    /**
     * The fused request is only made on a connected client; otherwise onConnected makes it.
     */
    private void requestLocationUpdates(final long interval, final long fastestInterval) {
    	final LocationRequest req = LocationRequest.create()
    		.setInterval(fastestInterval)
    		.setFastestInterval(interval)
    		.setPriority(100);
    	
    	LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, req, this);
    }
    
    /**
     * newSession is true from onBind (foreground rates) and false from onStartCommand (background
     * rates). tracking stays true on a repeat call.
     */
    private void startTracking(boolean newSession){
        // Если уже запущенно - останавливаем. В принципе ничего плохого не будет, только  GPS прогреется еще раз
        synchronized (lock) {
            if (!tracking) {
            	tracking = true;
            	// The stored time is loaded only while nothing is held in memory (below 1), so a
            	// newer in-memory value is never overwritten.
            	if (lastUpdateTime < 1L) {
            		lastUpdateTime = PrefKey.LAST_LOCATION_UPDATE.readLong(getPreferences());
            	}
            } else {
            	// Listeners are removed without disconnecting, so setupLocation re-registers them
            	// with the new rates instead of adding duplicates.
            	stopTracking(false);
            }
            
            setupLocation(!newSession);
        }
    }
    
    private boolean isAppInBackground() {
    	return !MainActivity.isActivityResumed();
    }

    /**
     * Returns false when there is no LocationManager or the provider is off; in both cases no
     * request is made.
     */
    private boolean requestProviderUpdates(final String provider, long interval, final long distance) {
    	boolean result = false;
    	if (locationManager != null) {
     		result = locationManager.isProviderEnabled(provider);
    		if (result) {
    			locationManager.requestLocationUpdates(provider, interval, distance, this); 
    		}
    	}
    	
    	return result;
    }

	/**
	 * Background: 5*90*1000 = 450000 ms (7.5 min). Foreground: 5000 ms.
	 */
	private long getUpdateInterval(final boolean background) {
		return background? (5 * 90 * 1000) : (5 * 1000); 
	}
	
	/**
	 * Falls back to the fused client's last known location only while no fix has been received.
	 * (0,0) counts as "no fix" and yields null.
	 */
	private LatLng getLastLatLng() {
		LatLng result = null;
		synchronized (lock) {
			if (lastLatLng == null) {
				Location loc = null;
				if (apiClient != null && apiClient.isConnected()) {
					loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				}

				if (loc != null) {
					lastLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				}
			}

			if (lastLatLng != null && (lastLatLng.latitude != 0 || lastLatLng.longitude != 0)) {
				result = lastLatLng;
			}
		}
		
		return result;
	}
	 
	/**
	 * Never reports less than 10 m; the float is truncated, e.g. 23.9 gives 23.
	 */
	private int getAccuracyMeters() {
		synchronized (lock) {
			return (int) Math.max(accuracy, 10F);
		}
	}
	
	/**
	 * Background: 5*3*60*1000 = 900000 ms (15 min). Foreground: 5*5*1000 = 25000 ms.
	 */
	private long getFastestInterval(final boolean background) {
		return background? (5 * 3 * 60 * 1000) : (5 * 5 * 1000);
	}
	private void removeLocationListener(){
        if (apiClient != null && apiClient.isConnected()) {
        	LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
	}
	
	private void setupLocation(final boolean background){
       final long interval = getUpdateInterval(background);
       final long fastestInterval = getFastestInterval(background);
    
        // A client is built lazily and rebuilt after onConnectionFailed or a background stop has
        // nulled it.
        if (apiClient == null){
        	apiClient = new GoogleApiClient.Builder(this)
        		.addApi(LocationServices.API)
        		.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
        		.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
        		.build();
        }
		
        if (apiClient.isConnected()) {
            requestLocationUpdates(interval, fastestInterval); 
        } else if (!apiClient.isConnecting()){
            apiClient.connect();
        }
        
        if (locationManager == null) {
        	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
        
        // Per-provider intervals and minimum distances. Foreground example: network 25000 ms/300
        // m, GPS (25000+5000)/2 = 15000 ms/50 m, passive 5000 ms/10 m.
        requestProviderUpdates(LocationManager.NETWORK_PROVIDER, fastestInterval, 300);
        requestProviderUpdates(LocationManager.GPS_PROVIDER, (fastestInterval + interval) / 2L, 50);  
        requestProviderUpdates(LocationManager.PASSIVE_PROVIDER, interval, 10);
    }

	private SharedPreferences getPreferences() {
		return getApplicationContext().getSharedPreferences(YellLocationService.class.getName(), Context.MODE_PRIVATE);
	}
	
    /**
     * backgroundMode also disconnects and drops both clients, so the next setupLocation starts
     * from scratch. false only unregisters this listener.
     */
    private void stopTracking(final boolean backgroundMode){
        if (locationManager != null){
            locationManager.removeUpdates(this);
        }
        
        if (apiClient != null) {
            removeLocationListener();
            if (backgroundMode){
                apiClient.disconnect();
            }
        }
        
        if (backgroundMode){
            locationManager = null;
            apiClient = null;
        }
    }

	@Override
	public void onConnectionSuspended(int reason) {
		CommonUtils.logErrorByTag("SERVICES LOCATION", "Disconnected");
		// Reconnecting here relies on onConnected to re-request updates.
		if (apiClient != null) {
			apiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		if (apiClient != null) {
			boolean isBackground = isAppInBackground();
            requestLocationUpdates(getUpdateInterval(isBackground), getFastestInterval(isBackground));
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		CommonUtils.logErrorByTag("SERVICES LOCATION", "Failed to connect");
		// Nulling the client makes the next setupLocation build a new one instead of reusing the
		// failed one.
		apiClient = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
        // The same binder instance is returned to every client.
        startTracking(true);
        if (binder == null) {
        	binder = new LocationBinder(this);
        }
        
        return binder;
	}

	@Override
    public void onDestroy() {
       synchronized (lock) {
            // Full teardown only when tracking was started; the clients are disconnected and
            // released.
            if (tracking) {
            	tracking = false;
            	stopTracking(true);
            }
       }

    	CommonUtils.logError("LOCATION UPDATES", "Service stopped");
	    super.onDestroy();
    }

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Null fixes and fixes at exactly (0,0) are ignored.
			if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
				synchronized (lock) {
	            	lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
	            	accuracy = location.getAccuracy();
				}
				
				final long now = System.currentTimeMillis();
				// The fix is forwarded at most once per 15 min (900000 ms); the time is saved
				// before sending.
				if (now - lastUpdateTime > 1000L * 60L * 15L) {
					PrefKey.LAST_LOCATION_UPDATE.setLong(getPreferences().edit(), now).apply();
					
			        startService(
			        	new Intent(this, TrackingIntentService.class)
			        		.putExtra("com.evrevo.yell.TRACK.LOCATION_DATA", lastLatLng));
			        
			        lastUpdateTime = now;
				}
			}
		} catch (Exception e) {
			CommonUtils.logErrorByTagWithThrowable("LOCATION UPDATES", e, "Failed to get location");
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		startTracking(false);
    	// The system restarts the service after it is killed, and onStartCommand resumes
    	// background tracking.
    	return START_STICKY;
    }

   
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When the UI unbinds, listeners stay connected but switch to background rates.
		stopTracking(false);
		setupLocation(true);
		
		return super.onUnbind(intent);
	}
}
