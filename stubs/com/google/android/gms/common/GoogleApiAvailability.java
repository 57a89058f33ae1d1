// Stand-in for Google Play services: com.google.android.gms.common.GoogleApiAvailability. The
// stand-ins answer in place of the Play services host app, so they are always available.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error ever arises, so none has a resolution.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
