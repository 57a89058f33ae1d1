/*
 * Base for list adapters that show feed items with two view types: photo items, type 1, use a
 * PhotoAdapter holder, and all others, type 0, use a CompanyRowHolder. getItemView recycles a
 * view's tagged holder or inflates the layout named by the item's feed type. It then binds the
 * item through bindPhotos, which both holder kinds implement. CompanyRowHolder maps review-style
 * hooks onto FeedItem, showing the author's name and avatar for featured items and the item's own
 * name and last photo otherwise.
 */
package com.evrevo.yell.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.common.adapter.WeakDataListAdapter;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.FeedItem;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.UserContent;

public abstract class CompanyItemAdapter<T, D> extends WeakDataListAdapter<T, D> {

    protected CompanyItemAdapter(PhotoAdapter.PhotoCallback callback) {
        super(callback);
    }

    protected final int getViewType(FeedItem item) {
        // Items with a null feed type count as type 0.
        return item.feedType != null && FeedType.PHOTO == item.feedType ? 1 : 0;
    }

    protected final int getFeedViewTypeCount() {
        // Must equal the number of distinct values getViewType returns, which is 0 and 1.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or removed.
        return position;
    }

    protected final View getItemView(FeedItem item, View view, ViewGroup parent) {
        // reuse the holder of a recycled view, else inflate a new view with its holder
        FeedViewHolder.ReviewFeedViewHolder holder;

        if (view != null) {
            holder = (FeedViewHolder.ReviewFeedViewHolder) view.getTag();
        } else {
            // Requires a non-null feedType, since its layout resource is read here.
            view = CommonUtils.inflateLayoutInto(parent.getContext(), item.feedType.layoutRes, parent);
            ReviewHolder.ReviewActions listener = getListener();

            if (FeedType.PHOTO == item.feedType) {
                // Photo items need the adapter's listener to also be a PhotoCallback, or this cast
                // fails.
                holder = new PhotoAdapter(view, (PhotoAdapter.PhotoCallback) listener);
            } else {
                holder = new CompanyRowHolder(view, listener);
            }

            view.setTag(holder);
        }

        holder.bindPhotos(item);
        return view;
    }

    /**
     * Row holder that reads labels, images and ids from the FeedItem, keyed on whether the item is
     * featured.
     */
    private static class CompanyRowHolder extends FeedViewHolder.ReviewFeedViewHolder {

        CompanyRowHolder(View itemView, ReviewHolder.ReviewActions listener) {
            super(itemView, listener);
        }

        @Override
        protected String getImageUrl(UserContent item) {
            return getDetail((FeedItem) item);
        }

        public void bindNode(FeedItem item) {
            bind(item, item.feedType);
        }

        @Override
        public void bindPhotos(Review item) {
            // Binds with the item's own feed type.
            bindNode((FeedItem) item);
        }

        @Override
        protected long getTargetId(Review item) {
            return getSortKey((FeedItem) item);
        }

        @Override
        protected String getSubtitle(CompanyContent item) {
            return getTitleText((FeedItem) item);
        }

        /**
         * Without an author the title is the type title alone; otherwise it is the author's name,
         * a space, then the title.
         */
        protected String getTitleText(FeedItem feed) {
            boolean noAuthor = feed.author == null;
            String title = getTypeTitle(feed.feedType, noAuthor);

            if (noAuthor) {
                return title;
            } else {
                return feed.author.name + " " + title;
            }
        }

        @Override
        protected float getRating(UserContent item) {
            return getRating((FeedItem) item);
        }

        protected float getRating(FeedItem item) {
            return item.getRating();
        }

        protected long getSortKey(FeedItem item) {
            // Featured items sort with key 0; others use their target id.
            return item.isFeatured() ? 0L : super.getTargetId(item);
        }

        @Override
        protected String getTargetName(Review item) {
            return getLabel((FeedItem) item);
        }

        @Override
        protected String getNameText(UserContent item) {
            return getLabel((FeedItem) item);
        }

        protected String getLabel(FeedItem feed) {
            // A featured item without an author gets a null label.
            return feed.isFeatured() ? feed.author != null ? feed.author.name : null : feed.getName();
        }

        @Override
        protected String getLastPhoto(Review review) {
            return getDetail((FeedItem) review);
        }

        protected String getDetail(FeedItem feed) {
            // Same split as getLabel, with the author's avatar or the item's last photo.
            return feed.isFeatured() ? feed.author != null ? feed.author.getAvatarUrl() : null : feed.getLastPhoto();
        }
    }
}
