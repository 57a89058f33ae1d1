// Stand-in for the Facebook SDK 4.x (com.facebook.FacebookRequestError): a Graph API error.
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;
    private final int subErrorCode;
    /**
     * Unlike the SDK's class, this stub has no getter for the message, so only toString shows it.
     */
    private final String errorMessage;

    FacebookRequestError(int errorCode, int subErrorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", subErrorCode: " + subErrorCode
                + ", errorMessage: " + errorMessage + "}";
    }
}
