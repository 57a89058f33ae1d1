/*
 * Base holder for a feed row built on ReviewHolder. bind fills the shared views from a
 * CompanyContent item and a FeedType, and subclasses supply the target id, subtitle text and date
 * text through abstract hooks. The title shows a formatted date plus optional text, the icon comes
 * from the feed type, and the remark block is tagged with the company or target id. A click on the
 * remark block goes to YellViewHelper.updateTagState after the base handling. getTypeTitle and
 * getPhotoCountTitle choose between own-user and others' strings for subclasses.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.Review;

public abstract class FeedViewHolder<T extends CompanyContent> extends ReviewHolder<T> {

    public final TextView title;
    public final ImageView icon;
    public final View remarkBlock;
    public final TextView subtitle;

    public FeedViewHolder(View itemView) {
        super(itemView, 0, false);
        title = (TextView)itemView.findViewById(R.id.ru_yell_item_feed_title);
        icon = (ImageView)itemView.findViewById(R.id.ru_yell_item_feed_icon);
        remarkBlock = itemView.findViewById(R.id.ru_yell_remark_target_block);
        subtitle = (TextView)remarkBlock.findViewById(R.id.ru_yell_remark_subtitle);

        remarkBlock.setOnClickListener(this);

        // The inherited text view may be absent from the layout, so it gets the listener only when
        // present.
        if (textView != null) {
            textView.setOnClickListener(this);
        }
    }

    /**
     * A count of 1 reuses the singular photo title; any other count, including 0, fills the plural
     * string with the count, so 3 gives the plural title formatted with 3. Without a context the
     * result is empty.
     */
    protected final String getPhotoCountTitle(int count, boolean byUser) {

        String countTitle;
        switch (count) {
            case 1:
                countTitle = getTypeTitle(FeedType.PHOTO, byUser);
                break;
            default:
                Context context = getContext();
                countTitle = context == null ? "" : context.getString(
                        byUser ? R.string.ru_yell_user_feed_title_photos
                                : R.string.ru_yell_others_feed_title_photos,
                        count);
        }

        return countTitle;
    }


    protected final String getTypeTitle(FeedType feedType, boolean byUser) {

        String title = "";

        Context context = getContext();

        // A null type, a missing context, or a type other than PHOTO, REVIEW and CHECKIN leaves
        // stringId at 0 and yields an empty title.
        if (context != null && feedType != null) {

            int stringId = 0;

            switch (feedType) {
                case PHOTO:
                    stringId = byUser ? R.string.ru_yell_user_feed_title_photo
                                                : R.string.ru_yell_others_feed_title_photo;
                    break;
                case REVIEW:
                    stringId = byUser ? R.string.ru_yell_user_feed_title_review
                                                : R.string.ru_yell_others_feed_title_review;
                    break;
                case CHECKIN:
                    stringId = byUser ? R.string.ru_yell_user_feed_title_checkin
                                                : R.string.ru_yell_others_feed_title_checkin;
                    break;
            }

            if (stringId != 0) {
                title = context.getString(stringId);
            }
        }

        return title;
    }


    /**
     * Does nothing without a context. feedType must be non-null because its icon resource is read;
     * CHECKIN changes how the day is formatted.
     */
    protected final void bind(T content, FeedType feedType) {

        Context context = getContext();
        if (context != null) {

            bindItem(content, 0);

            String dateString = CommonUtils.formatDay(context,
                    content.timestamp, FeedType.CHECKIN == feedType);


            String textString = getSubtitle(content);
            if (!CommonUtils.isBlank(textString)) {
                // The date comes first, with the subtitle text on a second line only when that
                // text is not blank.
                title.setText(dateString + "\n" + textString);
            } else {
                title.setText(dateString);
            }

            icon.setImageResource(feedType.iconRes);


            // The subtitle view shows getDate's result, which in ReviewFeedViewHolder is the
            // address.
            subtitle.setText(getDate(content));

            if (content.company != null) {
                remarkBlock.setTag(content.company);
            } else {
                // Without a company, the tag is the target id when it is positive and null
                // otherwise, so the tag holds a Company, a Long or nothing.
                long targetId = getTargetId(content);
                remarkBlock.setTag(targetId > 0 ? targetId : null);
            }
        }
    }

    protected abstract long getTargetId(T content);

    protected abstract String getSubtitle(T content);

    protected abstract String getDate(T content);

    @Override
    protected Long getNameTagId(T content) {
        return null;
    }

    @Override
    public void onClick(View v) {

        // Base handling runs first for every view; only the remark block also updates its tag
        // state.
        super.onClick(v);

        if (v == remarkBlock) {
            YellViewHelper.updateTagState(v);
        }
    }

    /**
     * Feed holder for reviews: maps review fields onto the image, name, subtitle and id hooks.
     */
    public abstract static class ReviewFeedViewHolder<T extends Review> extends FeedViewHolder<T> {

        /**
         * Actions are attached after the base constructor has wired the click listeners.
         */
        public ReviewFeedViewHolder(View itemView, ReviewActions actions) {
            super(itemView);
            setActions(actions);
        }

        @Override
        protected String getImageUrl(T content) {
            return getLastPhoto(content);
        }

        @Override
        protected Long getNameTagId(T content) {
            // Delegates to the feed base, so feed reviews still get no name tag id.
            return super.getNameTagId(content);
        }

        @Override
        protected String getNameText(T content) {
            return getTargetName(content);
        }

        public abstract void bindPhotos(T content);

        @Override
        protected long getTargetId(T content) {
            return content.targetId;
        }

        @Override
        protected String getDate(T content) {
            return content.getAddress();
        }

        protected String getTargetName(T content) {
            return content.getName();
        }

        protected String getLastPhoto(T content) {
            return content.getLastPhoto();
        }
    }
}
