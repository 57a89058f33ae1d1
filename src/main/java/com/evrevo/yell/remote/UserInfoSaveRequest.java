/*
 * Saves profile edits through a multipart request and parses the response into a UserProfileItem.
 * When the saved item is the user's own profile, it is written back into MainActivity's account
 * store. The same save-failed string is both the parent's failure message and the checkError
 * message.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.model.user.UserProfile.UserProfileItem;

import org.json.JSONObject;

public class UserInfoSaveRequest extends MultipartApiTask<UserProfileItem> {

    public UserInfoSaveRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input, R.string.ru_yell_user_info_save_failed);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        // The save-failed error is returned when UserProfile.hasIdOrName holds for the response.
        // Otherwise it succeeds.
        return UserProfile.hasIdOrName(jsonResult) ?
                new TaskError(R.string.ru_yell_user_info_save_failed) : null;
    }

    /**
     * @param userProfileItem : UserProfile.UserProfileItem
     */
    protected void showUserInfo(UserProfile.UserProfileItem userProfileItem) {
        Context context = getContext();
        // The store is updated only for a MainActivity context, a non-null item and an item marked
        // as the own profile. Saving someone else's profile changes no account data.
        if (context instanceof MainActivity && null != userProfileItem && userProfileItem.isOwnProfile) {
            ((MainActivity) context).getAccountStore().updateUserInfo(userProfileItem);
        }
    }

    @Override
    protected UserProfileItem parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    @Override
    protected void onDataLoaded(UserProfileItem userProfileItem) {
        showUserInfo(userProfileItem);
    }

    /**
     * @param responseData : JSONObject
     * @return UserProfile.UserProfileItem
     */
    protected UserProfileItem validateResponse(JSONObject responseData) {
        // A fresh item is created and filled by UserProfileItem.fillFromJson, which writes into
        // the item passed to it.
        UserProfileItem item = new UserProfileItem();
        UserProfile.UserProfileItem.fillFromJson(item, responseData);
        return item;
    }

}
