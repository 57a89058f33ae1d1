package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.NamedEntity;

import org.json.JSONObject;

public class User extends NamedEntity implements Cloneable {

    public String avatar;
    public String avatarBig;
    public boolean elite;
    public boolean eliteVip;
    public boolean hasExternalId;
    public long editionId;
    public boolean isMale;
    /** Number of reviews */
    public int reviewsCount;

    /**
     * Every field is reassigned, so numbers reset to 0 and flags to false when their keys are
     * missing from obj, instead of keeping earlier values.
     */
    protected static void fillFromJson(User target, JSONObject obj) {
        target.id = obj.optLong("id");
        target.name = stripHtml(ArrayUtils.getString(obj, "name"));
        target.avatar = ArrayUtils.getString(obj, "avatar");
        target.avatarBig = ArrayUtils.getString(obj, "avatar_big");
        target.elite = obj.optBoolean("elite");
        target.eliteVip = obj.optBoolean("elite_vip");
        target.editionId = obj.optLong("edition_id");
        // Only gender 1 counts as male; a missing gender or any other value gives false.
        target.isMale = obj.optInt("gender", 0) == 1;
        target.reviewsCount = obj.optInt("reviews_count");
        target.hasExternalId = obj.optBoolean("has_external_id");

        // A relative or otherwise non-http value is dropped, so "/img/a.png" becomes null, while
        // blank values are left as they are.
        if (!CommonUtils.isBlank(target.avatar) && !target.avatar.startsWith("http://")
                && !target.avatar.startsWith("https://")) {
            target.avatar = null;
        }

        if (!CommonUtils.isBlank(target.avatarBig) && !target.avatarBig.startsWith("http://")
                && !target.avatarBig.startsWith("https://")) {
            target.avatarBig = null;
        }
    }

    public static User parse(JSONObject json) {

        if (hasIdOrName(json)) {
            return null;
        }

        User user = new User();
        fillFromJson(user, json);

        return user;
    }

    /**
     * Returns null both when cloning throws and when the clone is not an instance of returnType,
     * so callers must check for null.
     */
    protected final <T extends User> T cloneAs(Class<T> returnType) {
        T clonedUser = null;
        try {
            Object clone = super.clone();
            if (returnType.isInstance(clone)) {
                clonedUser = returnType.cast(clone);
            }
        } catch (CloneNotSupportedException e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to clone User object");
        }
        return clonedUser;
    }

    /**
     * Returns the big avatar's URL, or the regular avatar's URL if the big one is blank.
     */
    public String getAvatarUrl() {
        return CommonUtils.isBlank(avatarBig) ? avatar : avatarBig;
    }

    /**
     * Overwrites this user's inherited fields in place from a fresh response.
     */
    public void updateFrom(JSONObject response) {
        fillFromJson(this, response);
    }
}
