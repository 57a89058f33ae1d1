/*
 * Lists the remote API operations the app can call, each holding a "group/action" path string.
 * Tasks read the constant back from an ApiRequest through getType, either to branch on the
 * operation (BookmarkRequest tells add from remove) or to name it in logs (PushNotificationRequest
 * uses name()). A constant's name and its path are independent: ADD_COMPANY maps to "company/add",
 * GET_PHOTOS to "photo/list", MESSAGE_LIST to "messages/my" and CONTEST_WINNER_CODE to
 * "contest/get".
 */
package com.evrevo.yell.remote;

public enum ApiMethod {

    // Activity
    ACTIVITY_START("activity/start"),
    ACTIVITY_LIST("activity/list"),
    // Guide query
    GUIDE_LIST("guide/list"),
    GUIDE_GET("guide/get"),
    // Places query
    COMPANY_SEARCH("company/search"),
    COMPANY_AROUND("company/around"),
    COMPANY_GET("company/get"),
    COMPANY_BOOK("company/book"),
    ADD_COMPANY("company/add"),
    SEARCH_HINTS("company/hints"),
    // Feedback
    REVIEW_LIST("review/list"),
    REVIEW_GET("review/get"),
    REVIEW_REPLY("review/reply"),
    ADD_REVIEW("review/add"),
    EDIT_REVIEW("review/edit"),
    VOTE_FOR_REVIEW("review/vote"),
    UNVOTE_REVIEW("review/unvote"),
    // Category query
    CATEGORY_TOP("category/top"),
    CATEGORY_LIST("category/list"),
    CATEGORY_FIELDS("category/fields"),
    // Company photo query
    GET_PHOTOS("photo/list"),
    PHOTO_FEED("photo/feed"),
    ADD_PHOTOS("photo/add"),
    // Geo
    GEO_ADDRESS("geo/address"),
    GEO_HINTS("geo/hints"),
    GEO_USER("geo/user"),
    // Checkins query
    CHECKIN_LIST("checkin/list"),
    ADD_CHECKIN("checkin/add"),
    // Events query
    EVENTS_SEARCH("event/search"),
    EVENT_GET("event/get"),
    EVENT_COMMENTS("event/comments"),
    ADD_EVENT_COMMENT("event/addcomment"),
    // User operations, incl. social networks
    USER_AUTH("user/auth"),
    USER_REMIND("user/remind"),
    USER_ME("user/me"),
    USER_GET("user/get"),
    USER_EDIT("user/edit"),
    USER_EXT_CONNECT("user/connect"),
    USER_EXT_DISCONNECT("user/disconnect"),
    USER_LOGOUT("user/logout"),
    FRIEND_FOLLOW("friends/follow"),
    FRIEND_UNFOLLOW("friends/unfollow"),
    USER_FOLLOWING("friends/following"),
    USER_FOLLOWERS("friends/followers"),
    // User feeds, incl. messages
    FRIENDS_FEED("feed/friends"),
    USER_FEED("feed/user"),
    START_FEED("feed/start"),
    MESSAGE_LIST("messages/my"),
    MESSAGE_CONVERSATION("messages/get"),
    MESSAGE_SEND("messages/send"),
    // Bookmarks
    BOOKMARK_LIST("bookmark/list"),
    ADD_BOOKMARK("bookmark/add"),
    REMOVE_BOOKMARK("bookmark/remove"),
    // Push notifications
    PUSH_NEARBY("push/nearby"),
    PUSH_REGISTER("push/register"),
    PUSH_NEW("push/new"),
    PUSH_SEEN("push/seen"),
    PUSH_HISTORY("push/history"),
    // Contest
    CONTEST_WINNER_CODE("contest/get"),
    CONTEST_WINNER_SEND("contest/send");


    /**
     * Set once by the constructor and never changed. Renaming a constant leaves its path alone but
     * changes any log text built from name().
     */
    public final String path;


    /**
     * Each constant passes its literal path here, so two constants with the same string would
     * share a path with nothing to stop it.
     */
    private ApiMethod(String path) {
        this.path = path;
    }

}
