/*
 * Shows a paged list of one user's check-ins, loaded by skip offset from the check-in list API.
 * The first request has no skip, and each later one skips the number of items already held. The
 * hasItems flag is set from every page and stops paging once a page comes back empty. A null or
 * empty first response is shown as an error whose text depends on whether the profile is the
 * signed-in user's. Rows are drawn by a feed view holder that fills every field from the
 * check-in's company.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ItemListAdapter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.adapter.FeedViewHolder;
import com.evrevo.yell.model.CommentList;
import com.evrevo.yell.model.CompanyComment;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.UserContent;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.EntityListRequest;
import com.evrevo.yell.remote.FlaggedTask;

public class CheckinsFragment extends ProfileListFragment<CommentList, CompanyComment> {

    /**
     * True while the last page received had items. hasMorePages reads it, so an empty page, or a
     * page arriving before any list is held, ends paging.
     */
    private boolean hasItems;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_checkins;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_loadable_list;
    }

    @Override
    protected String getTitleNoun() {
        return "checkins";
    }

    /**
     * Builds the check-in list request for this profile's user. skip is the count of items already
     * loaded; 0 leaves the parameter out entirely.
     */
    private ApiRequest createSkipRequest(int skip) {
        ApiRequest request = new ApiRequest(ApiMethod.CHECKIN_LIST)
                .addLongParam("user_id", getUserId());
        if (skip > 0) {
            request.addIntParam("skip", skip);
        }
        return request;
    }

    private EntityListRequest createLoader(ApiRequest request, boolean refresh) {
        return new EntityListRequest(this, request, refresh);
    }

    @Override
    protected BaseApiTask createRequest(ApiRequest request) {
        return createDefaultLoader(request);
    }

    @Override
    public void onRequestSuccess(Object data) {
        CommentList result = (CommentList) data;
        // A null result is treated like an empty one here and gets the no-check-ins message, not a
        // generic load error.
        if (result == null || result.items.isEmpty()) {
            boolean ownProfile = getAppSession().isCurrentUser(getUserId());
            int messageId = ownProfile ? R.string.ru_yell_you_have_no_checkins : R.string.ru_yell_user_has_no_checkins;
            TaskError error = new TaskError(messageId);
            onRequestError(error);
        } else {
            super.onRequestSuccess(result);
        }
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);

        addPlaceholderHeader();
    }

    protected EntityListRequest createDefaultLoader(ApiRequest request) {
        return createLoader(request, false);
    }

    @Override
    protected DataListAdapter<CompanyComment, CommentList> createAdapter() {
        return new CheckinAdapter();
    }

    @Override
    protected FlaggedTask<?> startRequest(ApiRequest request) {
        // startRequest passes true as the refresh flag, while the default loader used by
        // createRequest passes false.
        return createLoader(request, true);
    }

    @Override
    protected void showData(Object data) {
        CommentList comments = (CommentList) data;
        hasItems = !comments.items.isEmpty();
        addItem(comments);
    }

    @Override
    protected void appendItems(Object data) {
        CommentList current = getSelectedItem();
        CommentList next = (CommentList) data;
        // If no list is held yet, the new page is dropped and paging stops. Otherwise the page is
        // appended in place, so 20 held plus 20 new gives 40, and the next request skips 40.
        hasItems = current != null && !next.items.isEmpty();
        if (hasItems) {
            current.items.addAll(next.items);
        }
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        return createSkipRequest(0);
    }

    @Override
    protected boolean hasMorePages() {
        return hasItems;
    }

    @Override
    protected ApiRequest buildRequest() {
        CommentList list = getSelectedItem();
        // Returns null when nothing or an empty list is loaded, so no further page request is
        // built.
        return list != null && !list.items.isEmpty() ? createSkipRequest(list.items.size()) : null;
    }

    private static class CheckinAdapter extends ItemListAdapter<CompanyComment, CommentList> {

        @Override
        protected View getItemView(CompanyComment item, int position, View convertView, ViewGroup parent) {
            final CheckinViewHolder holder;
            // A recycled row hands back the holder stored in its tag. A new row is inflated into
            // the parent and gets a fresh holder attached.
            if (convertView != null) {
                holder = (CheckinViewHolder) convertView.getTag();
            } else {
                final Context context = parent.getContext();
                convertView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_feed_checkin, parent);
                holder = new CheckinViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.bindCheckin(item);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            CompanyComment review = getItem(position);
            // Positions without an item report id 0.
            return review != null ? review.id : 0;
        }
    }

    /**
     * Maps each feed slot to a field of the check-in's company: id, name, photo label and score.
     * The company address goes in the date slot, and there is no subtitle.
     */
    private static class CheckinViewHolder extends FeedViewHolder {

        CheckinViewHolder(View view) {
            super(view);
        }

        @Override
        protected long getTargetId(CompanyContent item) {
            return getCheckinId((CompanyComment) item);
        }

        @Override
        protected String getNameText(UserContent item) {
            return getCheckinTitle((CompanyComment) item);
        }

        @Override
        protected String getSubtitle(CompanyContent item) {
            return getCheckinSubtitle((CompanyComment) item);
        }

        @Override
        protected String getDate(CompanyContent item) {
            return getCheckinDate((CompanyComment) item);
        }

        @Override
        protected String getImageUrl(UserContent item) {
            return getCheckinUrl((CompanyComment) item);
        }

        @Override
        protected float getRating(UserContent item) {
            return getCheckinRating((CompanyComment) item);
        }

        /**
         * Binds with the check-in feed type. The overrides above cast every item to
         * CompanyComment, so only check-ins may be bound here.
         */
        void bindCheckin(CompanyComment comment) {
            bind(comment, FeedType.CHECKIN);
        }

        protected long getCheckinId(CompanyComment comment) {
            return comment.company.id;
        }

        protected String getCheckinTitle(CompanyComment comment) {
            return comment.company.name;
        }

        protected String getCheckinSubtitle(CompanyComment comment) {
            return null;
        }

        protected String getCheckinUrl(CompanyComment comment) {
            return comment.company.getPhotoLabel();
        }

        protected float getCheckinRating(CompanyComment comment) {
            return comment.company.score;
        }

        protected String getCheckinDate(CompanyComment comment) {
            return comment.company.address;
        }
    }
}
