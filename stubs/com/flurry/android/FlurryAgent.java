// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): sessions are reported
// nowhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
