/*
 * Loads a UserProfile and, when it is the signed-in user's own profile, stores it in
 * MainActivity's account store. Parsing happens in parseData. The store update runs later, in the
 * onDataLoaded hook.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.user.UserProfile;

import org.json.JSONObject;

public class UserInfoRequest extends ApiLoaderTask<UserProfile> {

    public UserInfoRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        // LOAD_ERROR is returned when NamedEntity.hasIdOrName holds for the response. Otherwise
        // there is no error.
        return NamedEntity.hasIdOrName(jsonResult) ? TaskError.LOAD_ERROR : null;
    }

    /**
     * @param userProfile : UserProfile
     */
    protected void showUserInfo(UserProfile userProfile) {
        Context context = getContext();
        // The account store is updated only when all three conditions hold. A task whose context
        // is not a MainActivity, or a profile of another user, leaves the stored account
        // untouched.
        if (context instanceof MainActivity && null != userProfile && userProfile.isOwnProfile) {
            ((MainActivity) context).getAccountStore().updateUserInfo(userProfile);
        }
    }

    @Override
    protected UserProfile parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    @Override
    protected void onDataLoaded(UserProfile userProfile) {
        showUserInfo(userProfile);
    }

    /**
     * @param responseData : JSONObject
     * @return UserProfile
     */
    protected UserProfile validateResponse(JSONObject responseData) {
        return UserProfile.parseProfile(responseData);
    }

}
