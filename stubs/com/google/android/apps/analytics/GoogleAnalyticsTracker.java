// Stand-in for the old Google Analytics for Android tracker
// (com.google.android.apps.analytics.GoogleAnalyticsTracker): sends nothing. dispatch() reports
// whether a session is open to send from.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    private String accountId;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public synchronized boolean dispatch() {
        return accountId != null;
    }

    public synchronized void stopSession() {
        accountId = null;
    }
}
