/*
 * Enumerates named pieces of stored app and user state, such as version, launch count, account
 * details, social network tokens and bookmarks, and maps each one to a fully qualified string key.
 */
package com.evrevo.yell;

public enum AppState {
    APP_VERSION("com.evrevo.yell.appVersion"),
    LAUNCH_COUNT("com.evrevo.yell.launchCount"),
    EDITION("com.evrevo.yell.currentEdition"),
    USER_EMAIL("com.evrevo.yell.userEmail"),
    USER_PASSWORD("com.evrevo.yell.userPassword"),
    USER_TYPE("com.evrevo.yell.userType"),
    USER_ID("com.evrevo.yell.userID"),
    USER_NAME("com.evrevo.yell.userScreenName"),
    USER_AVATAR("com.evrevo.yell.userAvatar"),
    USER_EXTERNAL_ID("com.evrevo.yell.userExtID"),
    USER_IS_ELITE("com.evrevo.yell.isEliteUser"),
    USER_IS_VIP("com.evrevo.yell.isVipUser"),
    IMAGE_CACHE("com.evrevo.yell.imageCache"),
    SHOW_RATE_ME("com.evrevo.yell.showRateMe"),
    TMP_RATE_ME_SHOWN("com.evrevo.yell.tmpRateMeShown"),
    FOR_CITY("com.evrevo.yell.forCity"),
    FB_ACESS_TOKEN("com.evrevo.yell.fbAccessToken"),
    FB_TOKEN_EXPIRES("com.evrevo.yell.fbTokenExpires"),
    VK_ACESS_TOKEN("com.evrevo.yell.vkAccessToken"),
    VK_TOKEN_EXPIRES("com.evrevo.yell.vkTokenExpires"),
    TW_ACESS_TOKEN("com.evrevo.yell.twAccessToken"),
    TW_TOKEN_SECRET("com.evrevo.yell.twTokenSecret"),
    BOOKMARKS("com.evrevo.yell.bookmarkedIds");

    /**
     * The key string. The enum's own name() method still returns the constant identifier, so
     * USER_ID.name() is "USER_ID" while USER_ID.name is "com.evrevo.yell.userID".
     */
    public final String name;

    private AppState(String name0) {
        name = name0;
    }
}
