// Stand-in for the VK Android SDK (com.vk.sdk.api.VKError).
package com.vk.sdk.api;

public class VKError {

    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public final int errorCode;
    public VKError apiError;
    public String errorReason;
    public Exception httpError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + (errorReason != null ? ": " + errorReason : "")
                + (apiError != null ? ", " + apiError : "") + ")";
    }
}
