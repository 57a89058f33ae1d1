/*
 * Drives the signed-in user's own profile screen. A flipper shows child 0 when the saved
 * "mapState" flag is set, child 1 for the loaded profile, and child 2 when no one is signed in. A
 * menu picks which sub-view fills the profile area. The profile comes from
 * YellRestApi.loadMyProfile into a MyProfilePopulator, which records the user id in the history
 * node, fills the view and flips to child 1, or flips to child 2 on an error. The login button and
 * loadProfile both go through doMyProfileRequest, and only the login button may prompt for a
 * login.
 */
package com.evrevo.yell.view.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.MyProfile;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.UserCheckinsResult;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.MyStatsViewResolver;
import com.evrevo.yell.view.search.BookmarksScrollResolver;

public class MyProfileViewResolver extends AbstractUserProfileViewResolver<MyProfile> {

    public MyProfileViewResolver() {
        super(R.id.my_profile_layout, R.layout.my_profile, R.string.you_have_no_reviews,
                R.string.you_have_no_photos, 3);
    }

    @Override
    protected void initViewInternal(ViewGroup view) {
        // Each of these buttons is handled by onClick in this class.
        view.findViewById(R.id.btn_do_login).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        view.findViewById(R.id.btn_profile_map_switch).setOnClickListener(this);
        super.initViewInternal(view);
    }

    @Override
    protected void setupViewInternal(Object args, Bundle savedState, ViewGroup view) {
        final ViewFlipper vf = (ViewFlipper) view.findViewById(R.id.profile_map_flipper);
        // Without a user, child 2 is shown whatever the saved state holds. With a user, a saved
        // "mapState" of true shows child 0; otherwise, including when the key is absent, child 1
        // is shown.
        vf.setDisplayedChild(Util.app(view).U().hasUser() ? (savedState.getBoolean("mapState", false) ? 0 : 1) : 2);
        super.setupViewInternal(args, savedState, view);
    }

    @Override
    protected ContentViewResolver<?> getViewResolver(final HistoryNode state, final long menuItemId) {
        // Stays null for item 8, so that item yields no resolver.
        ContentViewResolver<?> resolver = null;

        if (menuItemId == 1L) {
            // Data left in the history node is dropped when its type does not match what the
            // chosen resolver expects, so the resolver gets null rather than an object of the
            // wrong type. Items 1 and 3 expect MyProfile, item 2 expects UserCheckinsResult and
            // item 7 expects SearchResult.
            if (!(state.data instanceof MyProfile)) {
                state.data = null;
            }
            resolver = new MyStatsViewResolver(viewId);
        } else if (menuItemId == 2L) {
            if (!(state.data instanceof UserCheckinsResult)) {
                state.data = null;
            }
            // Passing viewId makes this container the parentUserViewId that getProfileFromTag
            // climbs to for the profile tag.
            resolver = new UserCheckinListResolver(viewId);
        } else if (menuItemId == 3L) {
            if (!(state.data instanceof MyProfile)) {
                state.data = null;
            }
            resolver = new UserInfoViewResolver();
        } else if (menuItemId == 7L) {
            if (!(state.data instanceof SearchResult)) {
                state.data = null;
            }
            resolver = new BookmarksScrollResolver();
        } else if (menuItemId != 8L) {
            // item 8 has no view of its own
            resolver = super.getViewResolver(state, menuItemId);
        }

        return resolver;
    }

    @Override
    protected ContentViewPopulator<MyProfile> createProfilePopulator() {
        return new MyProfilePopulator(viewId);
    }

    @Override
    protected void loadProfile(ViewGroup view, long userId, ContentViewPopulator<MyProfile> populator) {
        // userId is ignored because only the signed-in user's profile is loaded. force is false,
        // so a signed-out user gets the child 2 page instead of a login dialog.
        doMyProfileRequest(view, populator, false);
    }

    @Override
    public void onClick(final View btn) {
        final ViewGroup contentView = getContentView(btn);
        switch (btn.getId()) {
            case R.id.btn_do_login:
                // Forced, so a signed-out user is shown the login dialog. A fresh populator is
                // built for each request.
                doMyProfileRequest(contentView, createProfilePopulator(), true);
                break;

            case R.id.btn_logout:
                // The user is cleared and the view flips straight to child 2; no request is made.
                Util.app(btn).U().resetUser();
                ((ViewFlipper)contentView.findViewById(R.id.profile_map_flipper)).setDisplayedChild(2);
                break;

            case R.id.btn_profile_map_switch:
                switchMap(btn, R.id.profile_map_flipper, null, true);
                break;
        }
    }

    private void doMyProfileRequest(final ViewGroup view, final ContentViewPopulator<MyProfile> populator,
                                    final boolean force) {
        final YellActivity ctx = Util.app(view);
        // With a user, the profile loads at once. Without one, force decides between prompting for
        // a login and just showing child 2.
        if (ctx.U().hasUser()) {
            YellRestApi.getInstance().loadMyProfile(populator, view);
        } else {
            if (force) {
                ctx.showUserLoginDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface d) {
                        // The load is issued when the login dialog is dismissed.
                        YellRestApi.getInstance().loadMyProfile(populator, view);
                    }
                });
            } else {
                ((ViewFlipper)view.findViewById(R.id.profile_map_flipper)).setDisplayedChild(2);
            }
        }
    }

    /**
     * Handles profile results; UserInfoViewResolver.sendRequest also passes its edit response to
     * one of these.
     */
    static class MyProfilePopulator extends AbstractUserProfileViewResolver.AbstractUserProfilePopulator<MyProfile> {

        MyProfilePopulator(final int profileContainerId) {
            // The menu ids and labels come from the profile_menu arrays, and getViewResolver maps
            // those ids to sub-views.
            super(profileContainerId, R.array.profile_menu_ids, R.array.profile_menu_labels,
                    3);
        }

        @Override
        public void populateView(final MyProfile u, final ViewGroup view, final boolean more) {
            // The node keeps whose profile this is, as a user profile's node does (the photos read it).
            final Object node = view.getTag(R.id.history_node_tag);
            // u.id is stored under "userId" before the base fills the view, so anything reading it
            // during population already sees this user.
            if (node instanceof HistoryNode) ((HistoryNode) node).state.putLong("userId", u.id);
            super.populateView(u, view, more);
            ((ViewFlipper)view.findViewById(R.id.profile_map_flipper)).setDisplayedChild(1);
        }

        @Override
        public void dispatchError(final TaskError error, final ViewGroup view) {
            ((ViewFlipper)view.findViewById(R.id.profile_map_flipper)).setDisplayedChild(2);
            // The flip to the signed-out page happens before the base handles the error.
            super.dispatchError(error, view);
        }
    }
}
