// Stand-in for the Facebook SDK 4.x (com.facebook.FacebookSdk): keeps the request code range its
// screens answer in, offset to offset + 99 (login at offset, share at offset + 1).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;
    private static int callbackRequestCodeOffset;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext, int callbackRequestCodeOffset) {
        FacebookSdk.callbackRequestCodeOffset = callbackRequestCodeOffset;
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return initialized && requestCode >= callbackRequestCodeOffset && requestCode < callbackRequestCodeOffset + 100;
    }
}
