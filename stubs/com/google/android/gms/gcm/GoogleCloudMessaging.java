// Stand-in for Google Play services GCM: com.google.android.gms.gcm.GoogleCloudMessaging, the app's
// handle on the push service (tokens come from InstanceID).
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
