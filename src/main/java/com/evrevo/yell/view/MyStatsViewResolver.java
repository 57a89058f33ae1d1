/*
 * Fills the statistics layout of the user's own profile with one "label: count" line per figure.
 * setupView uses the given data or, without it, the profile stored on the view when that is a
 * MyProfile. Otherwise the labels are left unchanged.
 */
package com.evrevo.yell.view;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.evrevo.yell.R;
import com.evrevo.yell.model.MyProfile;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.view.user.UserDataViewResolver;

public class MyStatsViewResolver extends UserDataViewResolver<MyProfile> {

    public MyStatsViewResolver(int parentUserViewId) {
        super(R.id.user_statistics_layout, R.layout.user_statistics, parentUserViewId);
    }

    @Override
    public void initializeView(ViewGroup view) {
        // no-op
    }

    @Override
    public void setupView(ViewGroup view, Bundle args, MyProfile data) {
        if (data == null) {
            UserProfile profile = getProfileFromTag(view);
            if (profile instanceof MyProfile)
                populateView((MyProfile) profile, view, false);
        } else
            populateView(data, view, false);
    }

    @Override
    public void populateView(MyProfile data, ViewGroup view, boolean ignored) {
        Context ctx = view.getContext();
        setText(getStatString(ctx, R.string.reviews_for_week, data.weekReviewCount), view, R.id.stats_week_label);
        String subscriptions = getStatString(ctx, R.string.your_subscriptions, data.followingCount);
        String followers = getStatString(ctx, R.string.you_have_followers, data.followersCount);
        // Subscriptions and followers share one label on two lines.
        setText(subscriptions + "\n" + followers, view, R.id.stats_feed_label);
        setText(getStatString(ctx, R.string.first_reviews_count, data.firstReviewCount), view, R.id.stats_first_label);
        setText(getStatString(ctx, R.string.count_of_checkins, data.checkinCount), view, R.id.stats_checkins_label);
    }

    private String getStatString(Context ctx, int lableId, int count) {
        // A label "Check-ins" with a count of 7 gives "Check-ins: 7".
        return ctx.getString(lableId) + ": " + count;
    }
}
