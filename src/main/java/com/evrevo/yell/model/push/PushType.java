package com.evrevo.yell.model.push;

import com.evrevo.yell.R;

import java.util.Arrays;

public enum PushType {

    /** Indicates a new follower on a user's profile page */
    FOLLOWER(2, R.string.ru_yell_push_type_follower),
    /** Indicates a new friend registered */
    JOINED(3, R.string.ru_yell_push_type_joined),
    /** Indicates that user has won a prize in some contest */
    CONTEST_WINNER(4, R.string.ru_yell_push_type_prize),
    /** Indicates that the user's friend made a check-in to some company */
    FRIEND_CHECKIN(5, R.string.ru_yell_push_type_friend_checkin_added),
    /** Indicates that the user's friend published a photo on some company */
    FRIEND_PHOTO(6, R.string.ru_yell_push_type_friend_photo_added),
    /** Indicates that app update is available */
    APP_UPDATE(7, R.string.ru_yell_push_type_appupdate),
    /** Indicates that some contest is started */
    START_CONTEST(9, R.string.ru_yell_push_type_new_contest),
    /** Indicates that the user's friend written a review on some company */
    FRIEND_REVIEW(11, R.string.ru_yell_push_type_friend_review_added),
    /** Indicates that a company responded to a review by the user */
    REVIEW_RESPONSE(12, R.string.ru_yell_push_type_review_company_response),
    /** Indicates a nearby check-in to a company */
    CHECKIN_NEARBY(13, 0),
    /** Indicates a new nearby photo */
    PHOTO_NEARBY(14, 0),
    /** Indicates a new nearby review */
    REVIEW_NEARBY(15, 0);

    public final int typeCode;
    /**
     * String resource for the title, or {@code 0} if there's no string supplied.
     */
    public final int titleRes;

    PushType(int typeCode, int titleRes) {
        this.typeCode = typeCode;
        this.titleRes = titleRes;
    }

    public static PushType fromCode(int code) {
        for (PushType type : values()) {
            if (code == type.typeCode) {
                return type;
            }
        }
        return null;
    }

    public static final PushType[] nearbyTypes = {
            CHECKIN_NEARBY,
            PHOTO_NEARBY,
            REVIEW_NEARBY
    };

    private static final PushType[] updateTypes = {
            APP_UPDATE,
            START_CONTEST
    };

    private static final PushType[] sortedTypes;

    static {
        Arrays.sort(nearbyTypes);
        sortedTypes = new PushType[updateTypes.length + nearbyTypes.length];
        int si = 0;
        for (PushType type : updateTypes) {
            sortedTypes[si++] = type;
        }
        for (PushType type : nearbyTypes) {
            sortedTypes[si++] = type;
        }
    }

    public static PushType[] getSortedTypes() {
        return sortedTypes;
    }

    public boolean isNearby() {
        return Arrays.binarySearch(nearbyTypes, this) >= 0;
    }
}
