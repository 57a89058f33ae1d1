/*
 * Shows one user's photos in a four-column grid, requested from the photo API by the user id held
 * in this fragment. The id is saved with the fragment state and put into the extras bundle built
 * for a photo collection. An empty result gives a message chosen by whether that user is the
 * signed-in one.
 */
package com.evrevo.yell.fragment.profile;

import android.os.Bundle;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.PhotoListFragment;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class PhotosFragment extends PhotoListFragment {

    private long userId;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_photos_long;
    }

    @Override
    public String getTitle() {
        final String whose = userId == getAppSession().getUserId() ? "My" : "User";
        return whose + " photos";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_grid;
    }

    @Override
    protected int getColumnCount() {
        return 4;
    }

    @Override
    protected Bundle createExtras(PhotoCollection data) {
        return CommonUtils.bundleOf(ExtraKey.USER_ID.toString(), userId);
    }

    @Override
    protected void onSaveCustomState(Bundle state) {
        writeLong(state, ExtraKey.USER_ID, userId);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(Bundle savedState, boolean wasRunning) {
        super.onRestoreCustomState(savedState, wasRunning);
        // The id is read back if the fragment was running or has no valid id yet (below 1).
        // Otherwise an id already set is kept.
        if (wasRunning || userId < 1L) {
            userId = readLong(savedState, ExtraKey.USER_ID, wasRunning);
        }
    }

    @Override
    protected ApiRequest createRequest() {
        return new ApiRequest(ApiMethod.GET_PHOTOS).addLongParam("user_id", userId);
    }

    @Override
    protected TaskError getEmptyError() {
        int messageId = getAppSession().isCurrentUser(userId) ?
                R.string.ru_yell_you_have_no_photos : R.string.ru_yell_user_has_no_photos;
        return new TaskError(messageId);
    }
}
