/*
 * Sets up app-wide services when the process starts: common initialization, a VK token watcher,
 * the VK, Facebook and Odnoklassniki SDKs, and a location service that onTerminate stops again.
 * The Google Analytics tracker is created lazily on the first getTracker call.
 */
package com.evrevo.yell;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.evrevo.common.AppInitializer;
import com.evrevo.common.CommonUtils;

import ru.ok.android.sdk.Odnoklassniki;

public class YellApplication extends Application {

	private final Object trackerLock = new Object();
	/**
	 * Volatile so that the unlocked first check in initTracker sees an initialization finished on
	 * another thread.
	 */
	private volatile boolean trackerReady;
	private Tracker tracker;
	private VkTokenWatcher locationTracker;

	public VkTokenWatcher getLocationTracker() {
		return locationTracker;
	}

	public Tracker getTracker() {
		initTracker();
		return tracker;
	}

	void initTracker() {
		if (!trackerReady) {
			synchronized (trackerLock) {
				if (!trackerReady) {
					try {
						GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
						analytics.setLocalDispatchPeriod(60);
						tracker = analytics.newTracker(R.xml.global_tracker);
						tracker.setSessionTimeout(300L);
						tracker.enableAdvertisingIdCollection(true);
						tracker.enableAutoActivityTracking(false);
						tracker.enableExceptionReporting(true);

					} catch (Exception ex) {
						CommonUtils.logErrorWithThrowable(this, ex, "Google Analytics start error",
								new Object[0]);
					}
					// Set even when setup threw, so setup is tried only once and getTracker can
					// then return null.
					trackerReady = true;
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.initialize(this);

		(new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void[] params) {
				return null;
			}
		}).execute();
		locationTracker = new VkTokenWatcher();
		locationTracker.startTracking();
		VKSdk.initialize(this);
		// Facebook callback request codes start one above the highest VK service code, so the two
		// SDKs' activity results never share a code.
		int idCodeStart = 0;
		for (VKServiceActivity.VKServiceType type : VKServiceActivity.VKServiceType.values()) {
			idCodeStart = Math.max(idCodeStart, type.getOuterCode());
		}
		FacebookSdk.sdkInitialize(getApplicationContext(), idCodeStart + 1);
		Odnoklassniki.createInstance(this, getString(R.string.ru_yell_okru_app_id),
				getString(R.string.ru_yell_okru_app_key));

		startService(new Intent(this, YellLocationService.class));
	}

	@Override
	public void onTerminate() {
		stopService(new Intent(this, YellLocationService.class));

		if (locationTracker != null) {
			locationTracker.clearActivity();
		}
		locationTracker = null;
		super.onTerminate();
	}

}
