/*
 * Loads the signed-in user's own profile into a MyProfile: the fields shared with other users come
 * from UserGetRequest.fillFromJson, and then the private fields and counters are added.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.MyProfile;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

public class MyProfileRequest extends RestApiRequest<MyProfile> {

    public MyProfileRequest(ContentViewPopulator<MyProfile> resolver, ViewGroup target) {
        super(resolver, target, false);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject result) {
        // A response failing isMalformedNamedEntity becomes the generic error_responded error.
        return isMalformedNamedEntity(result) ? new TaskError(R.string.error_responded) : null;
    }

    @Override
    protected MyProfile getResultFromSource(JSONObject source) {
        MyProfile profile = new MyProfile();
        UserGetRequest.fillFromJson(profile, source);


        // Contact fields are read with getTrimmed, as the shared fields are read by fillFromJson.
        profile.email = getTrimmed(source, "email");
        profile.phone = getTrimmed(source, "phone");

        // Missing numeric fields are 0, the default of optLong and optInt.
        profile.birthday = source.optLong("birthday");

        profile.weekReviewCount = source.optInt("num_reviews_week");
        profile.firstReviewCount = source.optInt("num_reviews_first");

        profile.followersCount = source.optInt("num_followers");
        profile.followingCount = source.optInt("num_following");

        profile.position = source.optInt("position");

        return profile;
    }
}
