// Stand-in for Google Play services: com.google.android.gms.common.api.Api, a service added to a
// GoogleApiClient (every stand-in service answers any client, so it carries nothing).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        interface NoOptions extends NotRequiredOptions {
        }
    }
}
