/*
 * Shows another user's profile, adding a back button, a message button and a follow toggle to the
 * shared behaviour of AbstractUserProfileViewResolver. The profile is fetched through
 * YellRestApi.loadUserProfile into a UserProfilePopulator built from the user menu arrays. Both
 * buttons read the user id from the tag, and the name from the text, of the user name block, so
 * they do nothing until that block is filled. Following needs a logged-in user; without one, the
 * login dialog is shown and the toggle is retried when it closes. ToggleSubscribePopulator reports
 * the outcome as a short message.
 */
package com.evrevo.yell.view.user;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;

public class UserProfileViewResolver extends AbstractUserProfileViewResolver<UserProfile> {

    public UserProfileViewResolver() {
        super(R.id.user_profile_layout, R.layout.user_profile, R.string.user_has_no_reviews, R.string.user_has_no_photos, 0);
    }

    @Override
    protected void initViewInternal(ViewGroup v) {
        initBackButton(v, R.id.back_from_profile);
        v.findViewById(R.id.btn_add_message).setOnClickListener(this);
        v.findViewById(R.id.btn_follow).setOnClickListener(this);
        super.initViewInternal(v);
    }

    @Override
    protected ContentViewPopulator<UserProfile> createProfilePopulator() {
        return new UserProfilePopulator(viewId);
    }

    /**
     * Hides the parent of the profile container before the request; the populator receives the
     * reply with v as its parent.
     */
    @Override
    protected void loadProfile(ViewGroup v, long id, ContentViewPopulator<UserProfile> populator) {
        ((ViewGroup)v.findViewById(R.id.profile_container).getParent()).setVisibility(View.GONE);
        YellRestApi.getInstance().loadUserProfile(id, populator, v);
    }

    @Override
    public void onClick(final View v) {
        ViewGroup view = getContentView(v);
        View nv = view.findViewById(R.id.user_block_name);
        final long userId = Util.getLongFromTag(nv);
        final String userName = getText(view, R.id.user_block_name);
        // A zero id or a blank name means the name block is not filled, so the click is ignored.
        if(userId == 0l || Util.isBlank(userName)) {return;}

        YellActivity app = Util.app(v);
        switch(v.getId()) {
            case R.id.btn_add_message: {
                // The message screen receives the target user's id and name through the node's
                // state bundle.
                HistoryNode mNode = new HistoryNode(HistoryNode.Type.ADD_MESSAGE);
                mNode.state.putLong("userId", userId);
                mNode.state.putString("userName", userName);
                app.pushView(mNode);
                break;
            }

            case R.id.btn_follow: {
                if(app.U().hasUser()) { doToggleFollow(v); }
                else {
                    // The retry runs on any dismissal, whether or not a login happened;
                    // doToggleFollow sends only if addCredentials succeeds.
                    app.showUserLoginDialog(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    doToggleFollow(v);
                                }
                            }
                    );
                }
                break;
            }
        }
    }

    private void doToggleFollow(View v) {
        // the button's tag is TRUE when the user is already followed
        boolean unfollow = Boolean.TRUE.equals(v.getTag());
        ViewGroup view = getContentView(v);
        View nv = view.findViewById(R.id.user_block_name);
        long userId = Util.getLongFromTag(nv);
        // A user id of 0 means no profile is loaded, so no request is made.
        if(userId != 0) {
            ApiCall call = new ApiCall(unfollow ? ApiMethod.FRIEND_UNFOLLOW : ApiMethod.FRIEND_FOLLOW);
            call.addParam("id", "" + userId);
            // The request is sent only when addCredentials reports that it added the current
            // user's credentials to the params.
            if (Util.app(view).U().addCredentials(call.getParams())) {
                // The populator gets the opposite of unfollow, so its message matches the action
                // just sent.
                YellRestApi.getInstance().toggleFollow(call, new ToggleSubscribePopulator(viewId, !unfollow), view);
            }
        }
    }

    /**
     * Supplies the user menu id and label arrays to the shared profile populator.
     */
    private static class UserProfilePopulator extends AbstractUserProfileViewResolver.AbstractUserProfilePopulator<UserProfile> {

        private UserProfilePopulator(int viewId) {
            super(viewId, R.array.user_menu_ids, R.array.user_menu_labels, 0);
        }
    }

    private static class ToggleSubscribePopulator extends ContentViewPopulator<User> {
        private final boolean follow;

        private ToggleSubscribePopulator(int viewId, boolean follow) {
            super(viewId);
            this.follow = follow;
        }

        @Override
        public void populateView(User data, ViewGroup parent, boolean dataUpdate) {
            YellActivity ctx = Util.app(parent);
            // The message is the returned user's name followed by the follow or unfollow text
            // chosen by the flag.
            ctx.createMessage(data.name+" "+ctx.getString(follow ? R.string.you_following_now : R.string.you_unfollow_user), false).show();
        }
    }

}
