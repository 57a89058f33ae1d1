/*
 * Shows the signed-in user's own profile feed; the header action opens settings for the loaded
 * profile. The user id is taken from the session when the activity is created. The initial request
 * is built only when auth can be applied; otherwise the not-logged-in state is shown. While the
 * view exists, a receiver listens for follow, bookmark, review, check-in and photo broadcasts from
 * other screens. It adjusts the cached profile counters in place, redraws the header, and
 * refreshes the feed when new content was added, without refetching the profile.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.evrevo.common.i.Tag;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.fragment.add.CheckinFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class MyProfileFragment extends ProfileFeedFragment {

    private ProfileActionReceiver receiver;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_my_profile;
    }

    @Override
    public String getTitle() {
        return "My profile";
    }

    @Override
    protected void resumeAfterLogin() {
        refreshData();
    }

    @Override
    public void onActionClicked() {
        UserProfile profile = getSelectedItem();
        if (profile != null) {
            SettingsFragment fragment = SettingsFragment.newInstance(profile);
            fragment.setTargetFragment(this, 0);
            getMainActivity().getScreenController().openFragment(fragment);
        }
    }

    @Override
    protected void onEventArrived(Tag tag) {
        super.onEventArrived(tag);
        // A profile item event is handled like a fresh load: state is reset, views are redrawn,
        // then the item goes through onRequestSuccess.
        if (tag instanceof UserProfile.UserProfileItem) {
            cancelRequest();
            refreshList();
            onRequestSuccess(tag);
        }
    }

    @Override
    public long getPhotoId() {
        AuthManager session = getAppSession();
        // Returns 0 when no session object is available.
        return session != null ? session.getUserId() : 0L;
    }

    @Override
    protected void onRetry(View view) {
        refreshData();
    }

    @Override
    protected void reload(boolean reset) {
        cancelRequest();
        super.reload(reset);
    }

    @Override
    public void onLoggedOut() {
        // Reloads without reset, then switches to the not-logged-in view if the fragment is still
        // attached.
        reload(false);
        if (isAdded()) {
            showNotLoggedIn();
        }
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        ApiRequest request = new ApiRequest(ApiMethod.USER_ME);
        // When auth cannot be applied, the not-logged-in state is shown and null is returned
        // instead of a request.
        if (!getAppSession().applyAuth(request)) {
            showNotLoggedIn();
            request = null;
        }
        return request;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a logged-in session sets the user id here; otherwise the id is left unchanged.
        if (getAppSession().isLoggedIn()) {
            setUserId(getAppSession().getUserId());
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver registered in onResume is unregistered here, not on pause, so broadcasts
        // still arrive while the fragment is paused with its view alive.
        if (receiver != null) {
            BroadcastHelper.unregisterReceiver(getMainActivity(), receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver object is kept across resumes and created only when none exists.
        if (receiver == null) {
            receiver = new ProfileActionReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(FriendFragment.FRIEND_ACTION);
        filter.addAction(CompanyFragment.BOOKMARK_ACTION);
        filter.addAction(AddReviewFragment.REVIEW_ADDED_ACTION);
        filter.addAction(CheckinFragment.CHECKIN_ADDED_ACTION);
        filter.addAction(AddPhotosFragment.PHOTOS_ADDED_ACTION);
        BroadcastHelper.registerReceiver(getMainActivity(), receiver, filter);
    }

    @Override
    protected int getActionButtonRes() {
        return R.drawable.ru_yell_ic_settings_red;
    }

    @Override
    protected int getErrorMessageId() {
        boolean loggedIn = getAppSession().isLoggedIn();
        // While logged out, load errors show the not-authorized message instead of the parent's.
        return loggedIn ? super.getErrorMessageId() : R.string.ru_yell_not_authorized;
    }

    private static class ProfileActionReceiver extends FragmentBroadcastReceiver<MyProfileFragment> {

        ProfileActionReceiver(MyProfileFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleBroadcast(Intent intent, MyProfileFragment fragment) {
            // Broadcasts are ignored until a profile is loaded, because the counters live on it.
            UserProfile profile = fragment.getSelectedItem();
            if (profile == null) {
                return;
            }

            boolean doUpdate = false;
            boolean doRefresh = false;

            if (FriendFragment.FRIEND_ACTION.equals(intent.getAction())) {
                // A follow carries the friend's info and raises the subscriptions count. An
                // unfollow carries only a positive user id and lowers it. For example, 12 becomes
                // 13 after a follow and 12 again after an unfollow.
                Object friend = intent.getSerializableExtra(FriendFragment.FRIEND_INFO);
                if (friend != null) {
                    profile.subscriptionsCount++;
                    doUpdate = true;
                } else {
                    long friendId = intent.getLongExtra(ExtraKey.USER_ID.toString(), 0L);
                    if (friendId > 0L) {
                        profile.subscriptionsCount--;
                        doUpdate = true;
                    }
                }
            } else if (CompanyFragment.BOOKMARK_ACTION.equals(intent.getAction())) {
                // Bookmarks follow the same pattern: company info present means added, and a
                // positive company id alone means removed.
                Object company = intent.getSerializableExtra(ExtraKey.COMPANY_INFO.toString());
                if (company != null) {
                    profile.bookmarksCount++;
                    doUpdate = true;
                } else {
                    long companyId = intent.getLongExtra(ExtraKey.COMPANY_ID.toString(), 0L);
                    if (companyId > 0L) {
                        profile.bookmarksCount--;
                        doUpdate = true;
                    }
                }
            } else if (AddReviewFragment.REVIEW_ADDED_ACTION.equals(intent.getAction())) {
                // A new review always adds one review. If the int extra keyed by
                // AddReviewFragment.PHOTOS_ADDED_ACTION is positive, it also adds that many
                // photos.
                profile.reviewsCount++;
                int photos = intent.getIntExtra(AddReviewFragment.PHOTOS_ADDED_ACTION, 0);
                if (photos > 0) {
                    profile.photosCount += photos;
                }
                doUpdate = true;
                doRefresh = true;
            } else if (CheckinFragment.CHECKIN_ADDED_ACTION.equals(intent.getAction())) {
                profile.checkinsCount++;
                doUpdate = true;
                doRefresh = true;
            } else if (AddPhotosFragment.PHOTOS_ADDED_ACTION.equals(intent.getAction())) {
                // A photo broadcast with a zero or absent count changes nothing.
                int photos = intent.getIntExtra(AddPhotosFragment.PHOTOS_ADDED_ACTION, 0);
                if (photos > 0) {
                    profile.photosCount += photos;
                    doUpdate = true;
                    doRefresh = true;
                }
            }

            // showUser redraws with the adjusted counters. refresh reloads the feed only for
            // broadcasts that added content.
            if (doUpdate) {
                fragment.showUser(profile);
            }
            if (doRefresh) {
                fragment.refresh();
            }
        }
    }
}
