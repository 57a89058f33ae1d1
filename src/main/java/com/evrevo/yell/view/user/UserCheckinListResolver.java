/*
 * Lists the signed-in user's check-ins inside a profile container, switching between an empty page
 * (child 0) and the list (child 1). When no result is handed in, it asks YellRestApi for page 0,
 * but only if the profile tagged on the parent container reports check-ins. Results come back to
 * populateView, which merges them into the list adapter. The adapter fetches further pages through
 * a new resolver bound to the same parent container, and opens a company when a tagged view is
 * clicked.
 */
package com.evrevo.yell.view.user;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserCheckin;
import com.evrevo.yell.model.UserCheckinsResult;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

public class UserCheckinListResolver extends UserDataViewResolver<UserCheckinsResult>
        implements View.OnClickListener {

    public UserCheckinListResolver(int profileContainerId) {
        super(R.id.user_checkins_layout, R.layout.user_checkins_view, profileContainerId);
    }

    @Override
    public void initializeView(ViewGroup view) {
        final ListView lv = (ListView) view.findViewById(R.id.reviews_layout);
        // parentUserViewId travels into the adapter so that load-more requests can build a
        // resolver for the same profile container.
        lv.setAdapter(new UserCheckinsAdapter(Util.app(view), parentUserViewId));
        setText(Util.app(view).getString(R.string.no_checkins), view, R.id.common_empty_label);
        view.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
    }

    @Override
    public void setupView(ViewGroup view, Bundle savedState, UserCheckinsResult checkins) {
        if (checkins == null) {
            final UserProfile u = getProfileFromTag(view);
            // checkinCount on the tagged profile decides whether a request is worth making; the
            // page 0 result comes back to this resolver.
            if (u != null && u.checkinCount > 0) {
                YellRestApi.getInstance().loadMyCheckins(this, view, 0);
            } else {
                ((ViewSwitcher) view).setDisplayedChild(0);
            }
        } else {
            populateView(checkins, view, false);
        }
    }

    @Override
    public void populateView(final UserCheckinsResult checkins, final ViewGroup view, final boolean more) {
        final ListView lv = (ListView)view.findViewById(R.id.reviews_layout);
        // A zero total leaves the adapter untouched, so the switcher below shows what it already
        // holds, or the empty page if it holds nothing.
        if (checkins.total > 0) {
            UserCheckinsAdapter adapter = (UserCheckinsAdapter)lv.getAdapter();
            // A dummy check-in with id -1 is handed over with the items. !more is true for a first
            // page and false for an appended one.
            UserCheckin c = new UserCheckin();
            c.id = -1;
            populateListResult(checkins, adapter, c, !more);
        }
        ((ViewSwitcher) view).setDisplayedChild(lv.getAdapter().isEmpty() ? 0 : 1);
    }

    @Override
    public void onClick(View btn) {
        // The reload button re-requests page 0 only when a profile is found above it.
        final UserProfile u = getProfileFromTag(btn);
        if (u != null) {
            YellRestApi.getInstance().loadMyCheckins(this, getContentView(btn), 0);
        }
    }

    private static class UserCheckinsAdapter extends UserRemarksAdapter<UserCheckin> {

        private final int parentViewId;

        private UserCheckinsAdapter(YellActivity context, int parentViewId) {
            super(context, R.layout.user_checkin_item, R.id.checkin_comment_text);
            this.parentViewId = parentViewId;
        }

        @Override
        protected User getUserFromItem(UserCheckin c) {
            return c.user;
        }

        @Override
        protected String getTextFromItem(UserCheckin c) {
            return c.text;
        }

        @Override
        protected void fillView(UserCheckin c, View v) {
            v.findViewById(R.id.user_avatar).setTag(c.targetId);
            setText(v, R.id.checkin_cmp_name, c.company.name);
            // Day-first date with a 24-hour clock.
            setText(v, R.id.checkin_date, DateFormat.format("dd.MM.yyyy HH:mm", c.added));
        }

        @Override
        protected void doLoadMore(UserCheckin c, ViewGroup view, int page) {
            // Each extra page goes to a new resolver with the same parent id, whose populateView
            // finds the adapter again through the view passed in.
            YellRestApi.getInstance().loadMyCheckins(new UserCheckinListResolver(parentViewId), view, page);
        }

        @Override
        protected String getImageUrl(UserCheckin c) {
            return c.company.lastPhoto;
        }

        @Override
        public void onClick(View v) {
            // Opens the company whose id is the clicked view's long tag; fillView stores the
            // check-in's targetId as the avatar's tag.
            Util.app(v).loadCompanyView(Util.getLongFromTag(v));
        }
    }
}
