// Stand-in for the Odnoklassniki SDK (ru.ok.android.sdk.OkRequestMode): how an API request is made.
package ru.ok.android.sdk;

import java.util.EnumSet;

public enum OkRequestMode {
    SIGNED;

    public static final EnumSet<OkRequestMode> DEFAULT = EnumSet.of(SIGNED);
}
