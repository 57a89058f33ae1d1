/*
 * Binds a user profile layout. The constructor looks up the name, avatar, counter and button views
 * once and registers this holder as the click listener of each button. bind fills those views from
 * a UserProfile and stores its id and name. onClick then opens the profile fragment that matches a
 * tapped button, or passes an action button tap to a listener that is held only weakly. The view
 * given to the constructor must contain every button layout except the reviews one, which may be
 * absent. bind must run before taps can open fragments with the right user.
 */
package com.evrevo.common.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.profile.BookmarksFragment;
import com.evrevo.yell.fragment.profile.CheckinsFragment;
import com.evrevo.yell.fragment.profile.FollowersFragment;
import com.evrevo.yell.fragment.profile.PhotosFragment;
import com.evrevo.yell.fragment.profile.ReviewsFragment;
import com.evrevo.yell.fragment.profile.SubscriptionsFragment;
import com.evrevo.yell.model.user.UserProfile;

public class ProfileHolder extends WeakRefHolder<ProfileHolder.ProfileActionListener> implements View.OnClickListener {
    
    /**
     * Receives action button taps. The holder keeps it only through a weak reference, so the
     * holder does not keep it alive.
     */
    public interface ProfileActionListener {
        public void onActionClicked();
    }
    
    /**
     * Copied from the profile in bind and read later by onClick to build fragment arguments.
     */
    private String userName;
    private long userId;
    private TextView nameView;
    private ImageView actionButton;
    private ViewGroup imageContainer;
    private View bookmarksButtonLayout;
    private TextView reviewCountView, reviewsLabelView;
    private TextView checkinCountView, checkinsLabelView;
    private TextView photoCountView, photosLabelView;
    private TextView dataInfoView;
    private View friendsButtonLayout;
    private View followersButtonLayout;
    private TextView bookmarkCountView, bookmarksLabelView;
    private TextView followersCountView;
    private TextView friendsCountView;
    /**
     * Avatar size, created on the first bind and reused by every later bind.
     */
    private ImageSize photoTransform;
    
    public ProfileHolder(View view, ProfileActionListener actionListener) {
        super(actionListener);
        nameView = (TextView) view.findViewById(R.id.ru_yell_profileNameView);
        imageContainer = (ViewGroup) view.findViewById(R.id.ru_yell_profileImageView);
        
        actionButton = (ImageView) view.findViewById(R.id.ru_yell_profile_action_button);
        actionButton.setOnClickListener(this);
        
        // The reviews button is optional in the layout. When it is missing, its count views stay
        // null and bind skips them. The buttons after it are used without null checks.
        View buttonView = view.findViewById(R.id.ru_yell_user_reviews_button_layout);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
            reviewCountView = (TextView) view.findViewById(R.id.ru_yell_countOfReviewTextView);
            reviewsLabelView = (TextView) view.findViewById(R.id.ru_yell_numOfReviewsTextView);
        }
        buttonView = view.findViewById(R.id.ru_yell_user_checkins_button_layout);
        buttonView.setOnClickListener(this);
        checkinCountView = (TextView) view.findViewById(R.id.ru_yell_countOfCheckinTextView);
        checkinsLabelView = (TextView) view.findViewById(R.id.ru_yell_numOfCheckinsTextView);
        buttonView = view.findViewById(R.id.ru_yell_user_photos_button_layout);
        buttonView.setOnClickListener(this);
        photoCountView = (TextView) view.findViewById(R.id.ru_yell_countOfPhotoTextView);
        photosLabelView = (TextView) view.findViewById(R.id.ru_yell_numOfPhotoTextView);
        dataInfoView = (TextView) view.findViewById(R.id.ru_yell_dataInfoTextView);
        bookmarksButtonLayout = view.findViewById(R.id.ru_yell_user_bookmarks_button_layout);
        bookmarksButtonLayout.setOnClickListener(this);
        bookmarkCountView = (TextView) view.findViewById(R.id.ru_yell_countOfBookmarkTextView);
        bookmarksLabelView = (TextView) view.findViewById(R.id.ru_yell_numOfBookmarkstextView);
        friendsButtonLayout = view.findViewById(R.id.ru_yell_friends_button_layout);
        friendsButtonLayout.setOnClickListener(this);
        // The friends and followers counts are searched only inside their own button layouts, not
        // the whole view.
        friendsCountView = (TextView) friendsButtonLayout.findViewById(R.id.ru_yell_friends_count);
        followersButtonLayout = view.findViewById(R.id.ru_yell_followers_button_layout);
        followersButtonLayout.setOnClickListener(this);
        followersCountView = (TextView) followersButtonLayout.findViewById(R.id.ru_yell_followers_count);
    }
    
    /**
     * A resource id of 0 hides the button; any other id sets the image and shows the button.
     * Nothing happens when the layout has no action button.
     */
    public void setActionButtonResource(int resId) {
        if (actionButton != null) {
            if (resId != 0) {
                actionButton.setImageResource(resId);
                CommonUtils.setVisible(actionButton, true);
            } else {
                CommonUtils.setVisible(actionButton, false);
            }
        }
    }
    
    /**
     * userProfile must be non-null. actionButtonResId follows the rules of
     * setActionButtonResource, so 0 hides the action button.
     */
    public void bind(UserProfile userProfile, int actionButtonResId) {
        Context context = nameView.getContext();
        userId = userProfile.id; userName = userProfile.name;
        setActionButtonResource(actionButtonResId);
        
        if (photoTransform == null)
            photoTransform = new ImageSize(context, R.dimen.ru_yell_profile_photo_size);
        ImageLoader.load(userProfile.getAvatarUrl(), imageContainer, photoTransform,
                0);
        CommonUtils.setText(nameView, userProfile.name);
        
        if (reviewCountView != null && reviewsLabelView != null) {
            // The count shows as a plain number, and the label next to it is formatted separately
            // from the same count.
            reviewCountView.setText(""+userProfile.reviewsCount);
            reviewsLabelView.setText(CommonUtils.formatCount(context, userProfile.reviewsCount, R.string.ru_yell_review_prefix, false));
        }
        checkinCountView.setText(""+userProfile.checkinsCount);
        checkinsLabelView.setText(CommonUtils.formatCount(context, userProfile.checkinsCount, R.string.ru_yell_checkin_prefix, false));
        photoCountView.setText(""+userProfile.photosCount);
        // The plural suffix is added only when the count is above one, so 0 and 1 both show the
        // short singular label.
        photosLabelView.setText(context.getString(R.string.ru_yell_photo_short)+(userProfile.photosCount>1?context.getString(R.string.ru_yell_pl_suffix):""));
        CommonUtils.setText(dataInfoView, context.getString(R.string.ru_yell_joined_since)+" "+CommonUtils.formatDate(userProfile.joinedTime));
        
        // The bookmarks block is shown, and its counts filled, only on the user's own profile.
        CommonUtils.setVisible(bookmarksButtonLayout, userProfile.isOwnProfile);
        if (userProfile.isOwnProfile) {
            bookmarkCountView.setText(""+ userProfile.bookmarksCount);
            bookmarksLabelView.setText(CommonUtils.getPluralString(context.getResources(), userProfile.bookmarksCount, R.array.ru_yell_bookmarks_declension));
        }
        
        // The friends and followers buttons are hidden for a count of zero or less, so only a
        // positive count can be tapped through.
        if (userProfile.subscriptionsCount>0) {
            friendsCountView.setText(""+userProfile.subscriptionsCount);
            CommonUtils.setVisible(friendsButtonLayout, true);
        } else {
            CommonUtils.setVisible(friendsButtonLayout, false);
        }
        
        if (userProfile.followersCount>0) {
            followersCountView.setText(""+userProfile.followersCount);
            CommonUtils.setVisible(followersButtonLayout, true);
        } else {
            CommonUtils.setVisible(followersButtonLayout, false);
        }
    }
    
    /**
     * Any current animation is cleared first. With animate true, the repeating fade animation is
     * then set on the button, so calling again with false stops it.
     */
    public void setActionAnimated(boolean animate) {
        if (actionButton != null) {
            actionButton.clearAnimation();
            if (animate) {
                actionButton.setAnimation(AnimationUtils.loadAnimation(actionButton.getContext(), 
                        R.anim.ru_yell_repeat_fade));
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // longIdRequired: the opened fragment receives the user id as a fragment long argument
        BaseFragment frgmnt = null; boolean longIdRequired =true;
        // The action button returns early after notifying the listener, if it is still alive. Each
        // of the other known buttons picks a fragment. An unknown id leaves the fragment null, so
        // nothing opens.
        switch (id) {
            case R.id.ru_yell_profile_action_button:
                ProfileActionListener listener = getReferent();
                if (listener != null) {
                    listener.onActionClicked();
                }
                return;
            case R.id.ru_yell_user_checkins_button_layout:
                frgmnt = new CheckinsFragment();
                break;
            // Bookmarks open without any user id argument.
            case R.id.ru_yell_user_bookmarks_button_layout:
                frgmnt = new BookmarksFragment();
                longIdRequired = false;
                break;
            // Reviews build their own arguments: the id under the USER_ID key even when it is
            // zero, and the name only when it is not blank. longIdRequired is cleared so that step
            // 240 does not add the id again.
            case R.id.ru_yell_user_reviews_button_layout:
                frgmnt = new ReviewsFragment();
                Bundle args = new Bundle();
                    args.putLong(ExtraKey.USER_ID.toString(), userId);
                    if (!CommonUtils.isBlank(userName)) args.putString(ReviewsFragment.USER_NAME_EXTRA, userName);
                frgmnt.setArguments(args);
                longIdRequired = false;
                break;
            case R.id.ru_yell_user_photos_button_layout:
                frgmnt = new PhotosFragment();
                break;
            case R.id.ru_yell_friends_button_layout:
                frgmnt = new SubscriptionsFragment();
                break;
            case R.id.ru_yell_followers_button_layout:
                frgmnt = new FollowersFragment();
                break;
            default: break;
        }
        
        MainActivity mainActivity = YellViewHelper.getMainActivity(v);
        if (frgmnt != null) {
            // The id is added only when it is positive. Before bind has run, userId is 0, so the
            // fragment opens without an id.
            if (longIdRequired && userId>0) YellViewHelper.putFragmentLong(frgmnt, ExtraKey.USER_ID, userId);
            mainActivity.getScreenController().openFragment(frgmnt);
        }
    }
}
