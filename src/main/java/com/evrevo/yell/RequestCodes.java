/*
 * Derives six consecutive activity request codes from the Facebook SDK callback request code
 * offset and serves them through getters. initialize must run after the SDK is initialized. Until
 * then every getter throws, since each stored code still holds the default 0.
 */
package com.evrevo.yell;

import com.facebook.FacebookSdk;

public class RequestCodes {

    private static int firstRequestCode;
    private static int secondRequestCode;
    private static int thirdRequestCode;
    private static int fourthRequestCode;
    private static int fifthRequestCode;
    private static int sixthRequestCode;

    public static void initialize() {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("Initialize VK and FB SDKs first");
        }

        // Codes are placed above the Facebook SDK callback request code offset
        final int offset = FacebookSdk.getCallbackRequestCodeOffset() + 100;
        // With an SDK offset of 1000, offset is 1100 and the codes run from 1101 to 1106.
        firstRequestCode = offset + 1;
        secondRequestCode = firstRequestCode + 1;
        thirdRequestCode = secondRequestCode + 1;
        fourthRequestCode = thirdRequestCode + 1;
        fifthRequestCode = fourthRequestCode + 1;
        sixthRequestCode = fifthRequestCode + 1;
    }

    /**
     * Zero is the unset marker. initialize never stores 0 for a non-negative SDK offset, because
     * the smallest code is that offset plus 101.
     */
    private static void checkInitialized(int code) {
        if (code == 0) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public static int getFirstRequestCode() {
        checkInitialized(firstRequestCode);
        return firstRequestCode;
    }

    public static int getSecondRequestCode() {
        checkInitialized(secondRequestCode);
        return secondRequestCode;
    }

    public static int getThirdRequestCode() {
        checkInitialized(thirdRequestCode);
        return thirdRequestCode;
    }

    public static int getFourthRequestCode() {
        checkInitialized(fourthRequestCode);
        return fourthRequestCode;
    }

    public static int getFifthRequestCode() {
        checkInitialized(fifthRequestCode);
        return fifthRequestCode;
    }

    public static int getSixthRequestCode() {
        checkInitialized(sixthRequestCode);
        return sixthRequestCode;
    }
}
