/*
 * Shows a paged list of one user's reviews, loaded by skip offset from the review list API with
 * auth applied when possible. Each later request skips the reviews already held. hasMore is set
 * from every page and stops paging once a page comes back empty. A stored user name is used as the
 * reviewer name on every row, and the profile's user id as the reviewer id. While the view exists,
 * a receiver reloads the list after a new-review broadcast, but only on the signed-in user's own
 * profile.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.common.adapter.WeakDataListAdapter;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.R;
import com.evrevo.yell.adapter.FeedViewHolder;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.ReviewList;
import com.evrevo.yell.model.UserContent;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.PagedItemListRequest;

public class ReviewsFragment extends AbstractProfileLoadFragment<ReviewList, Review>
        implements ReviewProvider, LoadingView {

    /**
     * Saved-state key for the stored user name shown on rows.
     */
    public static final String USER_NAME_EXTRA = ReviewsFragment.class.getName() + "_user_name";

    /**
     * True while the last page had reviews. An empty page, or a page arriving before any list is
     * held, stops paging.
     */
    private boolean hasMore;
    private String userName;

    private ReviewActionReceiver receiver;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_reviews;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_loadable_list;
    }

    @Override
    protected String getTitleNoun() {
        return "reviews";
    }

    @Override
    protected int getOwnEmptyRes() {
        return R.string.ru_yell_you_have_no_reviews;
    }

    @Override
    protected int getOtherEmptyRes() {
        return R.string.ru_yell_user_has_no_reviews;
    }

    private PagedItemListRequest createLoader(ApiRequest request, boolean refresh) {
        // Both loaders pass false as the last argument. Only the refresh flag differs: true for
        // startRequest, false for the default loader.
        return new PagedItemListRequest(this, request, refresh, false);
    }

    protected PagedItemListRequest createDefaultLoader(ApiRequest request) {
        return createLoader(request, false);
    }

    private ApiRequest createReviewsRequest() {
        final long userId = getUserId();
        final ApiRequest request = new ApiRequest(ApiMethod.REVIEW_LIST).addLongParam("user_id", userId);
        // The result of applying auth is ignored, so the request is built for logged-out viewers
        // too.
        getAppSession().applyAuth(request);
        return request;
    }

    @Override
    protected BaseApiTask createRequest(ApiRequest request) {
        return createDefaultLoader(request);
    }

    @Override
    protected long getReviewerId(Review item) {
        // Every row reports this profile's user as reviewer, because the list is requested by that
        // user id.
        return getUserId();
    }

    @Override
    protected String getReviewerName(Review item) {
        // A blank stored name falls back to the parent's per-item name.
        return CommonUtils.isBlank(userName) ? super.getReviewerName(item) : userName;
    }

    @Override
    protected void onSaveCustomState(Bundle state) {
        writeString(state, USER_NAME_EXTRA, userName);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(Bundle savedState, boolean wasRunning) {
        super.onRestoreCustomState(savedState, wasRunning);
        // The saved name is restored only when none is set yet, so a name set before restore wins.
        if (CommonUtils.isBlank(userName)) {
            userName = readString(savedState, USER_NAME_EXTRA, wasRunning);
        }
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);

        addPlaceholderHeader();
    }

    @Override
    protected DataListAdapter<Review, ReviewList> createAdapter() {
        return new ReviewAdapter(this);
    }

    @Override
    protected FlaggedTask<?> startRequest(ApiRequest request) {
        return createLoader(request, true);
    }

    @Override
    protected void showData(Object data) {
        final ReviewList result = (ReviewList) data;
        // A non-empty first page lets paging continue; the parent then adds the list.
        hasMore = !result.items.isEmpty();
        super.showData(data);
    }

    @Override
    protected void appendItems(Object data) {
        ReviewList result = getSelectedItem();
        final ReviewList newData = (ReviewList) data;
        // A page arriving with no list held is dropped and stops paging. Otherwise it is appended
        // in place, so with 20 held and 20 new the next request skips 40.
        hasMore = result != null && !newData.items.isEmpty();
        if (hasMore) {
            result.items.addAll(newData.items);
        }
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        return createReviewsRequest();
    }

    @Override
    protected boolean hasMorePages() {
        return hasMore;
    }

    @Override
    protected ApiRequest buildRequest() {
        ReviewList reviewList = getSelectedItem();
        // No list, or an empty one, gives null instead of a next request.
        return reviewList != null && !reviewList.items.isEmpty() ? createReviewsRequest().addIntParam("skip", reviewList.items.size()) : null;
    }

    @Override
    public Review getReview(long reviewId) {
        ReviewList reviewList = getSelectedItem();
        if (reviewList != null && !reviewList.items.isEmpty()) {
            for (Review review : reviewList.items) {
                if (review.id == reviewId) {
                    return review;
                }
            }
        }
        return null;
    }

    @Override
    public void onAccountUpdated() {
        // An account update, a login not aimed at this fragment, and a refresh while actively
        // shown all reload with true. A logout reloads with false and then shows the not-logged-in
        // state if attached.
        clearAndReload(true);
    }

    @Override
    public void onLoggedOut() {
        clearAndReload(false);
        if (isAdded()) {
            showNotLoggedIn();
        }
    }

    @Override
    public void onLoggedIn(String loginTarget) {
        // A login whose target matches this fragment's tag does not reload here.
        if (!hasTag(loginTarget)) {
            clearAndReload(true);
        }
    }

    @Override
    public void refresh() {
        clearAndReload(isActivelyShown());
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            BroadcastHelper.unregisterReceiver(getMainActivity(), receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is reused across resumes. It is registered for the new-review action on
        // each resume and unregistered only when the view is destroyed.
        if (receiver == null) {
            receiver = new ReviewActionReceiver(this);
        }

        BroadcastHelper.registerReceiverForAction(getMainActivity(), receiver, AddReviewFragment.REVIEW_ADDED_ACTION);
    }

    private static class ReviewAdapter extends WeakDataListAdapter<Review, ReviewList> {

        ReviewAdapter(ReviewHolder.ReviewActions listener) {
            super(listener);
        }

        @Override
        protected int countItems(ReviewList data) {
            return data.items.size();
        }

        @Override
        protected Review getItemFor(ReviewList data, int position) {
            return data.items.get(position);
        }

        @Override
        protected View getItemView(Review item, int position, View convertView, ViewGroup parent) {
            final UserReviewViewHolder holder;
            final Context context = parent.getContext();
            // New rows are inflated without a parent and tagged with their holder; a recycled row
            // hands that holder back.
            if (convertView == null) {
                convertView = CommonUtils.inflateLayout(context, R.layout.ru_yell_item_feed_review);
                holder = new UserReviewViewHolder(convertView, getListener());
                convertView.setTag(holder);
            } else {
                holder = (UserReviewViewHolder) convertView.getTag();
            }

            holder.bindPhotos(item);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            Review review = getItem(position);
            // Positions without a review report id 0.
            return review != null ? review.id : 0;
        }
    }

    /**
     * Row holder that binds reviews with the review feed type. It shows the review's own score as
     * the rating and the review type title from getTypeTitle as the subtitle.
     */
    private static class UserReviewViewHolder extends FeedViewHolder.ReviewFeedViewHolder {
        UserReviewViewHolder(View view, ReviewHolder.ReviewActions listener) {
            super(view, listener);
        }

        @Override
        public void bindPhotos(Review review) {
            bind(review, FeedType.REVIEW);
        }

        @Override
        protected String getSubtitle(CompanyContent item) {
            return getReviewSubtitle((Review) item);
        }

        @Override
        protected float getRating(UserContent item) {
            return getReviewRating((Review) item);
        }

        protected float getReviewRating(Review item) {
            return item.score;
        }

        protected String getReviewSubtitle(Review item) {
            return getTypeTitle(FeedType.REVIEW, true);
        }
    }

    private static class ReviewActionReceiver extends FragmentBroadcastReceiver<ReviewsFragment> {

        ReviewActionReceiver(ReviewsFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleBroadcast(Intent intent, ReviewsFragment fragment) {
            // Only new-review broadcasts reload the list, and only on the signed-in user's own
            // profile; other profiles ignore them.
            if (AddReviewFragment.REVIEW_ADDED_ACTION.equals(intent.getAction()) && fragment.isMyProfile()) {
                fragment.refresh();
            }
        }
    }
}
