/*
 * Maps each item of a friends list response to a UserProfile, reusing the profile filling of
 * UserGetRequest.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.UserProfile;

import java.util.List;

import org.json.JSONObject;

public class FriendListRequest extends RestResultListRequest<UserProfile>{

    public FriendListRequest(ContentViewPopulator<List<UserProfile>> resolver, ViewGroup target, boolean append) {
        super(resolver, target, append);
    }

    @Override
    protected UserProfile processItem(JSONObject json) {
        // Items failing isMalformedNamedEntity become null instead of a profile.
        if (isMalformedNamedEntity(json))
            return null;

        UserProfile profile = new UserProfile();
        UserGetRequest.fillFromJson(profile, json);

        return profile;
    }
}
