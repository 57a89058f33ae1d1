// Stand-in for the old Google Analytics for Android tracker
// (com.google.android.apps.analytics.GoogleAnalyticsTracker): records only. Events tracked during a
// session are kept, and dispatch() reports whether a session is open to send them.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    private final List<String> events = new ArrayList<String>();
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

    public synchronized void trackEvent(String category, String action, String label, int value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized boolean dispatch() {
        return accountId != null;
    }

    public synchronized void stopSession() {
        accountId = null;
    }
}
