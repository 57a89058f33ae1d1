// Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult. The host here
// always answers, so SUCCESS is the only result there is.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
