// Stand-in for the Facebook SDK 4.x (com.facebook.appevents.AppEventsLogger): app events are sent
// nowhere, so activation only records whether the app is active.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private static boolean active;

    public static synchronized void activateApp(Context context, String applicationId) {
        active = true;
    }

    public static synchronized void deactivateApp(Context context) {
        active = false;
    }
}
