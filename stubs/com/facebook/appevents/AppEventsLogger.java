// Stand-in for the Facebook SDK 4.x (com.facebook.appevents.AppEventsLogger): app events are sent
// nowhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context) {
    }
}
