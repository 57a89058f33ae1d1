/*
 * Shows a three-column grid of the photos in one feed, identified by feedId, which is saved and
 * restored with the fragment state and sent as the id parameter of a PHOTO_FEED request. After
 * loading, the header is filled with the company's name, review count and rating, and with the
 * user's name, a photo-count title and the user's avatar. The company object and the user id are
 * stored as view tags, and the click handlers read them to open the company or the profile.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class PhotoFeedFragment extends PhotoListFragment {
    /**
     * Bundle key for feedId in saved state.
     */
    public static final String photoFeedIdKey = PhotoFeedFragment.class.getName() + "_photo_feed_id";

    private long feedId;
    private TextView userNameLabel;
    private TextView companyNameLabel;
    private TextView companyReviewCount;
    private RatingBar companyRating;
    private ViewGroup userImageContainer;
    private ImageSize imageSize;

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_photos_long;
    }

    @Override
    public String getTitle() {
        return "Feed photos";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_feed_grid;
    }

    @Override
    protected int getColumnCount() {
        return 3;
    }

    @Override
    protected Bundle createExtras(PhotoCollection data) {
        if (data != null) {
            // A missing user counts as id 0. Extras are built only when a company is present and
            // the user id is positive; otherwise null is returned.
            long userId = data.user == null? 0 : data.user.id;
            if (data.company != null && userId > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(data.company));
                bundle.putLong(ExtraKey.USER_ID.toString(), userId);
                return bundle;
            }
        }
        return null;
    }

    @Override
    protected void onSaveCustomState(Bundle state) {
        writeLong(state, photoFeedIdKey, feedId);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(Bundle state, boolean all) {
        super.onRestoreCustomState(state, all);
        // feedId is read on a full restore, or when it is not set yet (below 1), so an id that is
        // already set survives a partial restore.
        if (all || feedId < 1) {
            feedId = readLong(state, photoFeedIdKey, all);
        }
    }

    @Override
    protected ApiRequest createRequest() {
        return new ApiRequest(ApiMethod.PHOTO_FEED).addLongParam("id", feedId);
    }

    @Override
    protected void onPhotosLoaded(PhotoCollection data) {
        super.onPhotosLoaded(data);
        if (data != null) {
            if (data.company != null) {
                // The company stored as a tag is what updateTagState works on when the name or
                // rating is clicked.
                companyNameLabel.setTag(data.company);
                CommonUtils.setText(companyNameLabel, data.company.name);
                CommonUtils.setText(companyReviewCount, CommonUtils.formatCount(getMainActivity(), data.company.reviewCount, R.string.ru_yell_review_prefix, true));
                companyRating.setRating(data.company.score);
            }
            if (data.user != null) {
                userImageContainer.setTag(data.user.id);
                String title;
                int total = data.items.size();
                // Three photos give the plural string with 3 filled in; one or zero photos give
                // the singular string.
                if (total > 1) {
                    title = getString(R.string.ru_yell_others_feed_title_photos, total);
                } else {
                    title = getString(R.string.ru_yell_others_feed_title_photo);
                }
                userNameLabel.setText(data.user.name + " " + title);
                // Created once and reused for every later avatar load.
                if (imageSize == null) {
                    imageSize = new ImageSize(getMainActivity(), R.dimen.ru_yell_form_company_photo_size);
                }
                ImageLoader.load(data.user.getAvatarUrl(), userImageContainer, imageSize, 0, true);
            }
        }
    }

    /**
     * An empty result is reported as a load error.
     */
    @Override
    protected TaskError getEmptyError() {
        return TaskError.LOAD_ERROR;
    }

    @Override
    protected boolean shouldSavePhotos() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // The layout must contain these views, because the results are used without null checks.
        companyNameLabel = (TextView) findViewOrNull(R.id.ru_yell_photo_company_name_label);
        companyNameLabel.setOnClickListener(this);
        companyReviewCount = (TextView) findViewOrNull(R.id.ru_yell_photo_company_review_count);
        companyRating = (RatingBar) findViewOrNull(R.id.ru_yell_photo_company_stars);
        userNameLabel = (TextView) findViewOrNull(R.id.ru_yell_photo_user_label);
        userImageContainer = (ViewGroup) findViewOrNull(R.id.ru_yell_photo_user_image);
        userImageContainer.setOnClickListener(this);
        findViewOrNull(R.id.ru_yell_photo_content_icon).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A click on the rating is treated like one on the company name. The content icon and the
        // avatar both open the profile from the user id tag on userImageContainer.
        if (view == companyNameLabel || view == companyRating) {
            YellViewHelper.updateTagState(companyNameLabel);
        } else if (view == userImageContainer || view.getId() == R.id.ru_yell_photo_content_icon) {
            YellViewHelper.openProfileFromTag(userImageContainer);
        }
    }
}
