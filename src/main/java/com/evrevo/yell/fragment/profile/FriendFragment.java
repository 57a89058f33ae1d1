/*
 * Shows another user's profile feed and lets the viewer follow or unfollow that user from the
 * header action button. A toggle sends an authenticated follow or unfollow request and marks the
 * header busy. The running task is kept in followRequest, so only one toggle runs at a time and it
 * can be cancelled on stop or reload. When a known status comes back, the profile's friend flag
 * and button are updated and a FRIEND_ACTION broadcast tells other screens. Without a login the
 * viewer is asked to log in, and resumeAfterLogin then retries the toggle.
 */
package com.evrevo.yell.fragment.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.FriendStatusRequest;

public class FriendFragment extends ProfileFeedFragment implements DialogInterface.OnClickListener {

    /**
     * Broadcast action sent after a follow change. On a follow, its FRIEND_INFO extra carries a
     * light copy of the profile; an unfollow carries only the user id under ExtraKey.USER_ID.
     */
    public static final String FRIEND_ACTION = FriendFragment.class.getName() + ".FRIEND.ACTION";

    public static final String FRIEND_INFO = FriendFragment.class.getName() + ".FRIEND.INFO";

    private FriendStatusRequest followRequest;

    /**
     * Guards run in order. No profile, own profile or a toggle already running returns silently.
     * No network shows a message. No login, or auth that cannot be applied, falls through to the
     * login prompt.
     */
    private void toggleFriend() {
        final UserProfile user = getSelectedItem();
        if (!canToggle(user)) {
            return;
        }
        if (!CommonUtils.isNetworkConnected(getMainActivity())) {
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
            return;
        }
        final AuthManager session = getAppSession();
        if (session.isLoggedIn()) {
            // The current state picks the method: a friend is unfollowed, anyone else is followed.
            final ApiMethod method = user.isFriend ? ApiMethod.FRIEND_UNFOLLOW : ApiMethod.FRIEND_FOLLOW;
            final ApiRequest request = new ApiRequest(method);
            if (session.applyAuth(request)) {
                request.addLongParam("id", getUserId());
                setHeaderBusy(true);
                followRequest = (FriendStatusRequest) new FriendStatusRequest(this, request).execute();

                // Only follows, not unfollows, are tracked for analytics, labelled with the target
                // user id.
                if (!user.isFriend) {
                    getMainActivity().getAnalytics().trackEvent("AddFollower", "" + getUserId());
                }
                return;
            }
        }
        showLoginRequired();
    }

    private boolean isRequestRunning() {
        return CommonUtils.isTaskRunning(followRequest);
    }

    private void cancelFollowRequest() {
        if (isRequestRunning()) {
            followRequest.cancel();
        }
        followRequest = null;
    }

    private boolean canToggle(UserProfile user) {
        return user != null && !user.isOwnProfile && !isRequestRunning();
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_loading;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_loadable_list;
    }

    @Override
    protected void resumeAfterLogin() {
        UserProfile user = getSelectedItem();
        // After login the pending toggle is retried and the profile reloaded, but only once a
        // profile is loaded.
        if (user != null) {
            toggleFriend();
            refresh();
        }
    }

    @Override
    public String getTitleText(Context context) {
        UserProfile user = getSelectedItem();
        return user != null ? user.name : super.getTitleText(context);
    }

    @Override
    public void onActionClicked() {
        UserProfile user = getSelectedItem();
        if (!canToggle(user)) {
            return;
        }
        // Unfollowing needs confirmation through a dialog whose buttons call onClick. Following
        // starts at once.
        if (user.isFriend) {
            getMainActivity().getUiController().showDialog(new AlertDialog.Builder(getMainActivity())
                    .setTitle(R.string.ru_yell_remove)
                    .setMessage(R.string.ru_yell_sure_remove_subscription)
                    .setPositiveButton(R.string.ru_yell_caps_yes, this)
                    .setNegativeButton(R.string.ru_yell_caps_no, this)
            );
        } else {
            toggleFriend();
        }
    }

    @Override
    public void onRequestError(TaskError error) {
        // A failed follow request only clears the busy header. It skips the general error handling
        // used for profile loading.
        if (FriendStatusRequest.ERROR_REQUEST == error) {
            setHeaderBusy(false);
            return;
        }
        super.onRequestError(error);
    }

    @Override
    public void onRequestSuccess(Object data) {
        // Follow results arrive as a FriendStatus, and anything else is profile data for the
        // parent. An UNKNOWN status changes nothing here.
        if (data instanceof FriendStatusRequest.FriendStatus) {
            if (FriendStatusRequest.FriendStatus.UNKNOWN != data) {
                final UserProfile user = getSelectedItem();
                if (user != null) {
                    user.isFriend = FriendStatusRequest.FriendStatus.FRIEND == data;
                    setHeaderBusy(false);
                    updateActionButton();
                    Intent intent = new Intent(FRIEND_ACTION);
                    if (user.isFriend) {
                        intent.putExtra(FRIEND_INFO, user.copyLight());
                    } else {
                        intent.putExtra(ExtraKey.USER_ID.toString(), user.id);
                    }
                    BroadcastHelper.sendBroadcast(getMainActivity(), intent);
                }
            }
        } else {
            super.onRequestSuccess(data);
        }
    }

    @Override
    public long getPhotoId() {
        return getUserId();
    }

    @Override
    protected void reload(boolean reset) {
        // A running follow request is cancelled and dropped before the profile reloads.
        cancelFollowRequest();
        super.reload(reset);
    }

    @Override
    public void onLoggedOut() {
        reload(true);
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        final ApiRequest request = new ApiRequest(ApiMethod.USER_GET)
                .addLongParam("id", getUserId());
        getAppSession().applyAuth(request);
        return request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            toggleFriend();
        }
    }

    @Override
    public void onStop() {
        cancelFollowRequest();
        super.onStop();
    }

    @Override
    protected int getActionButtonRes() {
        UserProfile user = getSelectedItem();
        // Returns 0 for the user's own profile or when no profile is loaded yet.
        if (user != null && !user.isOwnProfile) {
            return user.isFriend ? R.drawable.ru_yell_ic_is_friend_green : R.drawable.ru_yell_ic_follow_red_outline;
        }
        return 0;
    }
}
