package com.evrevo.yell.adapter;

import android.view.View;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.UserContent;

/**
 * Review holder centered on the review's author: the author's avatar is the image, the author's
 * name is the name text and the author's id is the name tag. Image loading goes through the
 * activity's UiController. Taps on the image or name open the profile stored in the tapped view's
 * tag, after the base click handling.
 */
public class CompanyItemViewHolder extends ReviewHolder.TypedReviewHolder {

    /**
     * Subclass constructor that passes the view type and delete-button flag through to the base.
     */
    protected CompanyItemViewHolder(View itemView, int type, boolean showDeleteButton,
            ReviewHolder.ReviewActions listener) {
        super(itemView, type, showDeleteButton);
        setActions(listener);
    }

    public CompanyItemViewHolder(View itemView, ReviewHolder.ReviewActions listener) {
        super(itemView);
        setActions(listener);
    }

    @Override
    protected String getImageUrl(UserContent item) {
        return getAuthorAvatarUrl((Review) item);
    }

    @Override
    protected void loadImage(MainActivity activity, UserContent item, int index) {
        // Delegates to openCompany, which loads the author's avatar preview into imageView at the
        // given index.
        openCompany(activity, (Review) item, index);
    }

    protected void openCompany(MainActivity activity, Review review, int index) {
        activity.getUiController().loadPreview(getAuthorAvatarUrl(review), imageView, index);
    }

    public void bindButtons(Review item) {
        bindReview(item, 0);
    }

    protected Long getAuthorId(Review item) {
        // A missing author or an id of 0 or less gives null. Example: an author with id 0 yields
        // no tag id.
        return item.author != null && item.author.id > 0 ? item.author.id : null;
    }

    @Override
    protected Long getNameTagId(UserContent item) {
        return getAuthorId((Review) item);
    }

    protected String getAuthorName(Review item) {
        String name = item.author != null ? item.author.name : null;
        // A missing or blank name becomes an empty string, never null.
        return CommonUtils.isBlank(name) ? "" : name;
    }

    @Override
    protected String getNameText(UserContent item) {
        return getAuthorName((Review) item);
    }

    protected String getAuthorAvatarUrl(Review item) {
        return item.author != null ? item.author.getAvatarUrl() : null;
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first; the profile opens only for taps on the image or name.
        super.onClick(v);

        if (v == imageView || v == nameView) {
            YellViewHelper.openProfileFromTag(v);
        }
    }
}
