// Stand-in for Google Analytics v4 (Play services): com.google.android.gms.analytics.GoogleAnalytics.
// Nothing is dispatched; trackers record their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
