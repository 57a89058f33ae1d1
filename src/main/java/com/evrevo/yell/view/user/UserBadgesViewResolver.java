/*
 * Shows a user's badges as a grid of square images inside a switcher, where child 0 is the empty
 * page and child 1 the grid. Badges come from the data passed in, or else from the badges of the
 * profile tagged on the parent user view. populateView refills the single adapter that
 * initializeView creates.
 */
package com.evrevo.yell.view.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.model.user.Badge;
import com.evrevo.yell.model.user.UserBadges;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public class UserBadgesViewResolver extends UserDataViewResolver<UserBadges> {

    public UserBadgesViewResolver(int profileContainerId) {
        super(R.id.user_badges_layout, R.layout.badges_grid_view, profileContainerId);
    }

    @Override
    public void initializeView(ViewGroup view) {
        final GridView grid = (GridView) view.findViewById(R.id.user_badges_grid);
        grid.setAdapter(new UserBadgesAdapter(Util.app(view)));
        toggle(view, R.id.btn_empty_reload, false);
    }

    @Override
    public void setupView(ViewGroup view, Bundle savedState, UserBadges userBadges) {
        // Without data of its own, this falls back to the profile's badges; with neither, the
        // empty page is shown.
        if (userBadges == null) {
            final UserProfile u = getProfileFromTag(view);
            if (u != null && u.badges != null) {
                populateView(u.badges, view, false);
            } else {
                ((ViewSwitcher) view).setDisplayedChild(0);
            }
        } else {
            populateView(userBadges, view, false);
        }
    }

    @Override
    public void populateView(UserBadges badges, ViewGroup view, boolean more) {
        final GridView grid = (GridView) view.findViewById(R.id.user_badges_grid);
        final UserBadgesAdapter adapter = (UserBadgesAdapter)grid.getAdapter();
        // Cleared first, so a repeat call replaces the grid contents rather than appending to
        // them.
        adapter.clear();

        ((ViewSwitcher) view).setDisplayedChild(1);
        // The first five entries of the three series are interleaved level by level, e.g.
        // reviews[0], photos[0], bestReviews[0], reviews[1] and so on, 15 items in all. Each list
        // must hold at least five entries, or get throws.
        for (int i=0; i<5; i++) {
            adapter.add(badges.reviews.get(i));
            adapter.add(badges.photos.get(i));
            adapter.add(badges.bestReviews.get(i));
        }
        // Category badges come after the fixed fifteen.
        populateList(badges.categoryBadges, adapter, false);
    }

    private static class UserBadgesAdapter extends YellArrayAdapter<Badge> {

        private UserBadgesAdapter(YellActivity context) {
            super(context, -1, true);
        }

        @Override
        protected View createView(int position, Badge item) {
            final ImageView view = new ImageView(getContext());
            // 70 dp in pixels, e.g. a one_dp of 2 px gives a 140 px square.
            final int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.one_dp) * 70;
            view.setLayoutParams(new AbsListView.LayoutParams(dimen, dimen));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(0, 0, 0, 0);
            return view;
        }

        @Override
        protected void fillView(int position, Badge item, View view, ViewGroup parent) {
            final ImageView v = (ImageView) view;
            if (item.categoryId < 0) {
                // negative category ids encode a position in the badge sheet
                int row = -1 * (int) (item.categoryId) / 10;
                int col = (int) (item.categoryId) % 10 * -1;
            }
        }
    }

}
