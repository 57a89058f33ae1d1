/*
 * Parses full user profiles on top of User. fillFromJson first reuses the base parsing through
 * updateFrom, then adds profile counters, and stops there in light mode. Own-profile data, such as
 * birthday, bookmarks, linked ids, friend offers and notification settings, is read only when the
 * response marks the profile as the viewer's own. copyLight strips text fields and attached lists
 * from a clone.
 */
package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.model.FeedList;
import com.evrevo.yell.model.push.PushType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile extends User {

    public String vkId;
    public String fbId;
    public String slogan;

    /**
     * Marked transient, so default Java serialization leaves it out.
     */
    public transient FeedList details;
    /**
     * A list of friends from other social networks.<br>
     * Supplied only for own profiles.
     */
    public FriendOffers friendOffers;

    /** Number of published check-ins */
    public int checkinsCount;
    /** Number of published photos */
    public int photosCount;
    /** Number of users that follow this profile */
    public int followersCount;
    public int subscriptionsCount;
    /** A date of birth in milliseconds, or {@code 0} if not set. */
    public long birthday;
    /**
     * A list of active notifications
     */
    public ArrayList<PushType> notifications;
    public String profession;
    public String hobbies;
    public String statement;
    /**
     * A number of bookmarks.
     */
    public int bookmarksCount;
    public long profileEditionId;

    public boolean isFriend;
    /**
     * A date of joining in UNIX format (milliseconds)
     */
    public long joinedTime;

    /* Flags */
    public boolean profileMale;
    public boolean isOwnProfile;

    /**
     * Parses with full detail, not in light mode.
     */
    public static UserProfile parseProfile(JSONObject obj) {
        return parseProfile(obj, false);
    }

    public static UserProfile parseProfile(JSONObject json, boolean lightMode) {

        if (hasIdOrName(json)) {
            return null;
        }

        UserProfile profile = new UserProfile();
        fillFromJson(profile, json, lightMode);
        return profile;
    }

    public static void fillFromJson(UserProfile profile, JSONObject obj) {
        fillFromJson(profile, obj, false);
    }

    public static void fillFromJson(UserProfile profile, JSONObject json, boolean lightMode) {

        // Fills the inherited User fields, including avatars and the reviews count, from the same
        // object.
        profile.updateFrom(json);

        profile.slogan = getTrimmedString(json, "slogan");
        profile.checkinsCount = json.optInt("checkins_count");
        profile.photosCount = json.optInt("photos_count");
        profile.isFriend = json.optBoolean("is_friend");
        profile.profileEditionId = json.optLong("edition_id");
        // The response carries seconds; for example, 1500000000 becomes 1500000000000 ms.
        profile.joinedTime = 1000L * json.optLong("joined");
        // Uses the same gender rule as isMale in User, stored separately for the profile.
        profile.profileMale = json.optInt("gender") == 1;
        profile.isOwnProfile = json.optBoolean("is_own_profile");

        // Light mode keeps only the fields above. Followers, subscriptions, the text fields and
        // own-profile data keep whatever values they had before.
        if (lightMode) {
            return;
        }

        // For other users' profiles these fields are not touched, so on a freshly created profile
        // they stay 0 or null.
        if (profile.isOwnProfile) {

            profile.birthday = 1000L * json.optLong("birthday");
            profile.bookmarksCount = json.optInt("bookmarks_count");
            profile.friendOffers = FriendOffers.parse(json, true);

            profile.fbId = ArrayUtils.getString(json, "fb_id");
            profile.vkId = ArrayUtils.getString(json, "vk_id");

            JSONArray notifications = json.optJSONArray("notifications");
            // When the array is missing or empty, notifications is left unchanged, which means
            // null for a new profile.
            if (!ArrayUtils.isEmpty(notifications)) {
                List<PushType> allNotifications = Arrays.asList(PushType.values());
                profile.notifications = new ArrayList<>();
                for (int i = 0; i < notifications.length(); i++) {
                    int nid = notifications.optInt(i);
                    // Zero, negative and unknown codes are dropped; for example, [2, 8, 13] gives
                    // FOLLOWER and CHECKIN_NEARBY.
                    PushType n = nid > 0 ? PushType.fromCode(nid) : null;
                    if (n != null && allNotifications.contains(n)) {
                        profile.notifications.add(n);
                    }
                }
            }
        }

        // In full mode these are read for every profile, own or not.
        profile.followersCount = json.optInt("followers_count");
        profile.subscriptionsCount = json.optInt("subscriptions_count");

        profile.profession = ArrayUtils.getString(json, "profession");
        profile.hobbies = ArrayUtils.getString(json, "hobbies");
        profile.statement = ArrayUtils.getString(json, "statement");
    }

    /**
     * Returns null if cloning fails. The result keeps counters, ids and notifications but drops
     * the text fields, feed details and friend offers.
     */
    public User copyLight() {
        UserProfile light = cloneAs(UserProfile.class);
        if (light != null) {
            light.friendOffers = null;
            light.details = null;

            light.slogan = null;
            light.profession = null;
            light.hobbies = null;
            light.statement = null;

            light.details = null;
            light.friendOffers = null;
        }
        return light;
    }

    public static class UserProfileItem extends UserProfile implements Tag {}
}
