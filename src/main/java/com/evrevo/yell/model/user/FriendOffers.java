/*
 * Collects the external-network accounts listed under "friend_offers", converting each object with
 * ExternalAccount.parseAccount. When validation is requested, callers get null instead of an empty
 * holder.
 */
package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Represents a list of friend accounts from external social networks */
public class FriendOffers implements Serializable {

    public final ArrayList<ExternalAccount> friendOffers = new ArrayList<>();

    private FriendOffers() {
        // nothing
    }

    /**
     * A missing array always yields null. With validate false, a present but empty array still
     * yields an object with an empty list.
     */
    public static FriendOffers parse(JSONObject obj, boolean validate) {

        JSONArray friendOffers = obj.optJSONArray("friend_offers");
        if (friendOffers == null || (validate && friendOffers.length() == 0)) {
            return null;
        }

        FriendOffers result = new FriendOffers();
        ArrayUtils.fillList(result.friendOffers, obj, "friend_offers",
                new Converter<JSONObject, ExternalAccount>() {
                    @Override public ExternalAccount apply(JSONObject source) {
                        return ExternalAccount.parseAccount(source);
                    }
                });

        // Covers the case where the array had entries but the filled list still ended up empty.
        if (validate && result.friendOffers.isEmpty()) {
            return null;
        }

        return result;
    }
}
