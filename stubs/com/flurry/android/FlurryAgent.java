// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): records only, counting
// the sessions open now.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        openSessions = Math.max(0, openSessions - 1);
    }
}
