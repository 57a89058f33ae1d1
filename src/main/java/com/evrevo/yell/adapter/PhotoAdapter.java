/*
 * Reuses the review feed row to show a photo feed item. Every content hook casts its argument to
 * FeedItem; the hooks leave the body text empty, read the rating from the item, and build a
 * subtitle from the author and the photo count. Clicks on the remark block toggle its tag state
 * instead of reaching the inherited handler.
 */
package com.evrevo.yell.adapter;

import android.support.annotation.NonNull;
import android.view.View;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.FeedItem;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.UserContent;

public class PhotoAdapter extends FeedViewHolder.ReviewFeedViewHolder {

    public interface PhotoCallback extends ReviewHolder.ReviewActions {
        long getPhotoId();
    }

    public PhotoAdapter(View view, PhotoCallback callback) {
        super(view, callback);
    }

    public void bindPhoto(final FeedItem photos) {
        bind(photos, FeedType.PHOTO);
    }

    @Override
    public void bindPhotos(Review photos) {
        // Expects the review to be a FeedItem; any other Review subtype fails the cast.
        bindPhoto((FeedItem) photos);
    }

    @Override
    protected long getCurrentUserId() {
        final PhotoCallback callback = (PhotoCallback) getActions();
        // With a callback set, the value comes from its getPhotoId; otherwise the inherited id is
        // used.
        return callback != null ? callback.getPhotoId() : super.getCurrentUserId();
    }

    @Override
    protected CharSequence getText(@NonNull UserContent feed) {
        return getText((FeedItem) feed);
    }

    protected CharSequence getText(FeedItem item) {
        // Photo rows have no body text.
        return null;
    }

    @Override
    protected float getRating(@NonNull UserContent feed) {
        return getRating((FeedItem) feed);
    }

    protected float getRating(FeedItem item) {
        return item.getRating();
    }

    @Override
    protected String getSubtitle(CompanyContent content) {
        return buildSubtitle((FeedItem) content);
    }

    protected String buildSubtitle(FeedItem item) {
        final boolean noAuthor = item.author == null;
        // Null or empty photo lists count as 0. With an author, the subtitle is the author's name,
        // a space and the photo-count title. Without one, it is the count title alone, built with
        // the noAuthor flag set.
        final String photoSubtitle = getPhotoCountTitle(CommonUtils.isEmptyCollection(item.photos) ? 0 : item.photos.size(), noAuthor);
        return noAuthor
                ? photoSubtitle
                : item.author.name + " " + photoSubtitle;
    }

    @Override
    public void onClick(View view) {
        if (view == remarkBlock) {
            YellViewHelper.updateTagState(view);
        } else {
            super.onClick(view);
        }
    }

}
