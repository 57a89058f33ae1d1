/*
 * The constructor reads a newly registered user's id, HTML-stripped display name, new-user flag
 * and validated friend offers from one JSON object.
 */
package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Tag;

import org.json.JSONObject;

public class NewUser extends UserSummary implements Tag {
    public final boolean isNewUser;
    public final String displayName;
    /**
     * Friend offers from external networks, or {@code null}.
     */
    public FriendOffers friendOffers;

    public NewUser(JSONObject obj) {
        id = obj.optLong("id");
        displayName = stripHtml(ArrayUtils.getString(obj, "name"));
        isNewUser = obj.optBoolean("is_new_user");
        // Null when "friend_offers" is absent or gives no accounts.
        friendOffers = FriendOffers.parse(obj, true);
    }
}
