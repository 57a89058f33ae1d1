/*
 * Lists the reviews written by the user whose profile is stored on the view, inside a
 * ViewSwitcher. Child 0 is an empty state with a reload button and child 1 is the list. Results
 * arrive either as a UserReviewsResult through populateView or as a plain review list through
 * UserReviewsPopulator, and both paths pick the switcher child by whether the adapter ends up
 * empty. The reload button, and setupView when it has no data, send a REVIEW_SEARCH for the
 * profile's id; the adapter's load-more adds a skip offset. Tapping a row's avatar opens the
 * reviewed company.
 */
package com.evrevo.yell.view.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.model.UserReviewsResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ReviewListPopulator;
import com.evrevo.yell.view.company.CompanyReviewListAdapter;

import java.util.List;

public class UserReviewListResolver extends UserDataViewResolver<UserReviewsResult> implements View.OnClickListener {
    /**
     * String resource for the empty-state label.
     */
    private final int noReviewsStringId;

    public UserReviewListResolver(int profileViewId, int noReviewsStringId) {
        super(R.id.user_reviews_layout, R.layout.user_reviews_view, profileViewId);
        this.noReviewsStringId = noReviewsStringId;
    }

    @Override
    public void initializeView(ViewGroup v) {
        ListView listView = (ListView)v.findViewById(R.id.reviews_layout);

        listView.setAdapter(new UserReviewsAdapter(Util.app(v)));

        setText(Util.app(v).getString(noReviewsStringId), v, R.id.common_empty_label);
        ((ImageView)v.findViewById(R.id.common_empty_image)).setImageResource(R.drawable.no_reviews);
        toggle(v, R.id.common_empty_image, true);
        v.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
    }

    @Override
    public void setupView(ViewGroup v, Bundle params, UserReviewsResult data) {
        if(data == null) {
            // If no profile is found on the view, only the empty state is shown.
            UserProfile u = getProfileFromTag(v);
            if (u != null) {
                // With no data, the profile's review count is kept and its reviews are loaded as
                // the reload button does.
                UserReviewsResult res = new UserReviewsResult();
                res.total = u.reviewCount;
                populateView(res, v, false);
                onClick(v.findViewById(R.id.btn_empty_reload));
            } else {
                ((ViewSwitcher)v).setDisplayedChild(0);
            }
        }
        else {populateView(data, v, false);}
    }

    @Override
    public void populateView(UserReviewsResult data, ViewGroup v, boolean dataUpdate) {
        ListView view = (ListView)v.findViewById(R.id.reviews_layout);
        // The total count is kept on the list's tag; reload requests leave it untouched.
        view.setTag(data.total);
        // UserReviewsPopulator has no fields, so a new one per call carries no state.
        new UserReviewsPopulator().populateView(data.list, view, dataUpdate);
        ((ViewSwitcher)v).setDisplayedChild(view.getAdapter().isEmpty() ? 0 : 1);
    }

    @Override
    public void onClick(View v) {
        UserProfile u = getProfileFromTag(v);
        if(u != null) {
            // Results go to a new UserReviewsPopulator with the list as parent; the last argument
            // is false here and true in load-more.
            ListView view = (ListView)getContentView(v).findViewById(R.id.reviews_layout);
            ApiCall call = new ApiCall(ApiMethod.REVIEW_SEARCH);
            call.addParam("user_id", ""+u.id);
            YellRestApi.getInstance().loadReviews(call, new UserReviewsPopulator(), view, false);
        }
    }

    /**
     * Fills the list and also sets the enclosing switcher, because loadReviews replies reach it
     * without passing through the resolver's populateView.
     */
    private static class UserReviewsPopulator extends ReviewListPopulator {

        @Override
        protected long getTargetId(Review data) {
            // The review's author id is the target id for this list.
            return data.user.id;
        }

        @Override
        public void populateView(List<Review> data, ViewGroup parent, boolean dataUpdate) {
            super.populateView(data, parent, dataUpdate);
            boolean empty = ((ListView)parent).getAdapter().isEmpty();
            // findParentById walks up to the switcher; if none is found, the list is still filled
            // but the switcher is left unchanged.
            ViewSwitcher parentView = (ViewSwitcher)Util.findParentById(parent, R.id.user_reviews_layout);
            if(parentView != null) {parentView.setDisplayedChild(empty ? 0 : 1);}
        }
    }

    private static class UserReviewsAdapter extends CompanyReviewListAdapter {
        public UserReviewsAdapter(YellActivity context) {
            super(context);
        }

        @Override
        protected void fillView(Review item, View view) {
            super.fillView(item, view);
            // The avatar carries the reviewed target's id, which onClick passes to
            // loadCompanyView.
            view.findViewById(R.id.user_avatar).setTag(item.targetId);
        }

        /**
         * Builds a follow-up REVIEW_SEARCH from the given item and the number of rows to skip.
         */
        @Override
        protected void doLoadMore(Review item, ViewGroup parent, int skip) {
            ApiCall call = new ApiCall(ApiMethod.REVIEW_SEARCH);
            call.addParam("user_id", "" + item.targetId);
            call.addParam("skip", ""+skip);
            YellRestApi.getInstance().loadReviews(call, new UserReviewsPopulator(), parent, true);
        }

        @Override
        protected String getImageUrl(Review item) {
            // Each row shows the reviewed target's photo.
            return item.targetPhoto;
        }

        @Override
        public void onClick(View v) {
            Util.app(v).loadCompanyView(Util.getLongFromTag(v));
        }
    }

}
