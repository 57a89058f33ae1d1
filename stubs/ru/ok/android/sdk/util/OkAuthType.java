// Stand-in for the Odnoklassniki SDK (ru.ok.android.sdk.util.OkAuthType): which way to authorize.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
