/*
 * Builds a UserProfile from a user/get reply. assertResultInternal turns a reply that
 * isMalformedNamedEntity flags into an error_responded TaskError. Any other reply goes to
 * getResultFromSource, which fills a fresh profile through fillFromJson. fillFromJson is static
 * and package-private, so other requests in this package can fill a profile from the same JSON
 * shape.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.model.user.Badge;
import com.evrevo.yell.model.user.UserBadges;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads another user's profile (user/get).
 */
public class UserGetRequest extends RestApiRequest<UserProfile> {

    public UserGetRequest(ContentViewPopulator<UserProfile> populator, ViewGroup target) {
        super(populator, target, false);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        return isMalformedNamedEntity(json) ? new TaskError(R.string.error_responded) : null;
    }

    @Override
    protected UserProfile getResultFromSource(JSONObject source) {
        final UserProfile profile = new UserProfile();
        fillFromJson(profile, source);
        return profile;
    }

    /**
     * The user's fields, counts, friend flag, motto and badges. Missing numbers read as 0.
     */
    static void fillFromJson(UserProfile profile, JSONObject json) {
        profile.fillWithJson(json);
        profile.checkinCount = json.optInt("checkins_count");
        profile.reviewCount = json.optInt("reviews_count");
        profile.isFriend = json.optBoolean("is_friend");
        profile.motto = getTrimmed(json, "motto");
        // Badges are parsed only when the key is present and not null; without them profile.badges
        // is left untouched.
        if (!isNull(json, "badges")) {
            final JSONObject b = json.optJSONObject("badges");
            profile.badges = new UserBadges();
            profile.badges.reviews = getBadges(b.optJSONArray("reviews"), Badge.REVIEWS);
            profile.badges.photos = getBadges(b.optJSONArray("photos"), Badge.PHOTOS);
            profile.badges.bestReviews = getBadges(b.optJSONArray("best"), Badge.BEST);
            // Kind 0 makes getBadges keep each entry's category_id instead of building a level id.
            profile.badges.categoryBadges = getBadges(b.optJSONArray("categories"), 0);
        }
    }

    /**
     * A badge of a level row (kind above 0) gets the negative id -(kind * 10 + level) that places
     * it in the badge sheet; a category badge keeps its category id.
     */
    private static ArrayList<Badge> getBadges(JSONArray list, int kind) {
        // A null or absent array gives an empty list, never null, so callers can iterate the
        // result directly.
        final ArrayList<Badge> badges = new ArrayList<Badge>();
        // The level is the entry's index in the array. An entry that is not an object is skipped
        // but still uses its index. With kind 2, the third entry (i = 2) gets id -(2 * 10 + 2) =
        // -22.
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject b = list.optJSONObject(i);
            if (b != null)
                badges.add(new Badge(kind > 0 ? -(kind * 10 + i) : b.optLong("category_id"),
                        b.optString("name"), b.optBoolean("active")));
        }
        return badges;
    }
}
