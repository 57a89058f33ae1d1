/*
 * Collects a review's text and star score for one company, validates them, and submits them
 * through the photo-upload base class. onSubmit builds the request from unbindUploadService() plus
 * the text and score, and submitRequest either runs it at once or hands it to uploadPhotos when
 * photos are attached. Values restored from saved state wait in pendingText and pendingScore until
 * bindCompany copies them into empty fields. The ReviewDraft result drives the result message, the
 * prize button, the share texts and a REVIEW_ADDED_ACTION broadcast. The form's measure callback
 * is registered only between onStart and onStop.
 */
package com.evrevo.yell.fragment.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.ContestWinnerFragment;
import com.evrevo.yell.model.AddedPhoto;
import com.evrevo.yell.model.ReviewDraft;
import com.evrevo.yell.model.user.UserSummary.AccountType;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.FlaggedModelRequest;
import com.evrevo.yell.social.SocialSharer;
import com.evrevo.yell.view.MeasuredRelativeLayout;
import com.evrevo.yell.view.RatingStarsView;
import com.evrevo.yell.view.ViewMeasureListener;

import java.util.ArrayList;

/**
 * As a measure listener, the form view reports its height back here so adjustScroll can turn the
 * gallery on or off.
 */
public class AddReviewFragment extends PhotoUploadFragment implements ViewMeasureListener {
    /**
     * Broadcast action sent from onReviewAdded once a review with a positive id comes back.
     */
    public static final String REVIEW_ADDED_ACTION = AddReviewFragment.class.getName() + "_review_added";
    /**
     * The text and score keys serve this class's saved state and also the arguments and broadcast
     * extras that EditReviewFragment builds.
     */
    public static final String REVIEW_TEXT_KEY = AddReviewFragment.class.getName() + "_review_text";
    public static final String REVIEW_SCORE_KEY = AddReviewFragment.class.getName() + "_review_score";

    /**
     * Saved-state key for tracked, which becomes true on the first onStart and is restored without
     * forcing.
     */
    private static final String TRACKED_KEY = AddReviewFragment.class.getName() + "_tracked";
    private MeasuredRelativeLayout form;
    private RatingStarsView ratingStars;
    /**
     * pendingText and pendingScore hold restored values until bindCompany applies them; a blank
     * text or a score below 1 means nothing is pending.
     */
    private String pendingText;
    private int pendingScore;
    private EditText reviewText;
    private boolean tracked;

    /**
     * Locks the text field and stars while a request runs (false from onBeforeRequest) and unlocks
     * them again (true from onAfterRequest).
     */
    private void clearOverlay(final boolean enable) {
        setViewEnabled(reviewText, enable);
        ratingStars.setClickable(enable);
    }

    private boolean hasPrize(final ReviewDraft review) {
        // A prize counts only when both the code and the name are non-blank; a null draft never
        // has one.
        return null != review && !CommonUtils.isBlank(review.prizeCode) && !CommonUtils.isBlank(review.prize);
    }

    @Override
    protected boolean hasInput() {
        // Adds the text field and any rating above zero to the base check, so either one alone
        // makes the form count as filled.
        return super.hasInput()
                || !isFieldEmpty(reviewText) || ratingStars.getRating() > 0;
    }

    @Override
    public String getTitle() {
        return "Add review";
    }

    @Override
    protected void bindCompany() {
        // The hint is formatted with the bound company's name.
        reviewText.setHint(getString(R.string.ru_yell_review_text_hint, companyInfo.name));
        // Pending values never overwrite what the user has already typed or rated: the text fills
        // only a blank field, and the score applies only while the stars show less than 1.
        if (CommonUtils.isBlank(CommonUtils.getTextString(reviewText, false))) {
            CommonUtils.setTextTrimmed(reviewText, pendingText);
        }
        if (ratingStars.getRating() < 1 && pendingScore > 0) {
            ratingStars.setRating(pendingScore);
        }
        // Clearing the pending values makes them apply at most once, so a later bindCompany cannot
        // refill a field the user has since emptied.
        pendingText = null;
        pendingScore = 0;
        super.bindCompany();
    }

    @Override
    protected SocialSharer.ShareTarget getShareDescriptor() {
        return SocialSharer.ShareTarget.REVIEW;
    }

    /**
     * Returns false here; onRestoreCustomState forces its reads only when this returns true, as it
     * does in EditReviewFragment.
     */
    protected boolean bindUploadService() {
        return false;
    }

    /**
     * Chooses the API method that onSubmit builds its request with; EditReviewFragment switches it
     * to EDIT_REVIEW.
     */
    protected ApiMethod unbindUploadService() {
        return ApiMethod.ADD_REVIEW;
    }

    @Override
    protected View buildContentView(final Tag item, final ViewGroup parentView) {
        return createRatingView((ReviewDraft) item, parentView);
    }

    /**
     * Inflates the rating bar shown for a returned draft and sets it to the draft's score.
     */
    protected View createRatingView(final ReviewDraft item, final ViewGroup parentView) {
        final RatingBar ratingBar = (RatingBar) CommonUtils.inflateLayoutInto(parentView.getContext(), R.layout.ru_yell_added_review_rating, parentView);
        ratingBar.setRating(item.score);
        return ratingBar;
    }

    @Override
    protected void onSaveCustomState(final Bundle state) {
        // Writes the current field values rather than the pending ones, so edits the user made
        // survive recreation; super runs last.
        saveTextField(state, REVIEW_TEXT_KEY, reviewText);
        writeInt(state, REVIEW_SCORE_KEY, ratingStars.getRating());
        writeBoolean(state, TRACKED_KEY, tracked);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(final Bundle savedInstanceState, final boolean alwaysRestore) {
        super.onRestoreCustomState(savedInstanceState, alwaysRestore);
        boolean force = false;
        // force is true only when alwaysRestore is set and bindUploadService returns true, which
        // never happens in this class itself.
        if (alwaysRestore && bindUploadService()) {
            force = true;
        }
        // Each value is read only while nothing is pending for it, so an earlier restore is not
        // overwritten by a later one.
        if (CommonUtils.isBlank(pendingText)) {
            pendingText = readString(savedInstanceState, REVIEW_TEXT_KEY, force);
        }
        if (pendingScore < 1) {
            pendingScore = readInt(savedInstanceState, REVIEW_SCORE_KEY, force);
        }
        // tracked is never forced and, once true, stays true.
        if (!tracked) {
            tracked = readBoolean(savedInstanceState, TRACKED_KEY, false);
        }
    }

    @Override
    protected void configureGallery(final RecyclerView gallery) {
        gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Enables the gallery when the content height left beside the form is less than the action bar
     * height: for example a 1000px content area, a 900px form and a 112px bar leave 100px, which
     * is less than 112, so the gallery is enabled. Nothing happens unless the fragment is actively
     * shown.
     */
    public void adjustScroll(final RelativeLayout formView) {
        if (isActivelyShown()) {
            setGalleryEnabled(getMainActivity().getUiController().getContentSize().height - formView.getMeasuredHeight()
                    < getMainActivity().getUiController().getActionBarHeight());
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_add_review;
    }

    protected void submitRequest(final ApiRequest apiRequest) {
        // Analytics and company_id are applied before branching, so both the direct request and
        // uploadPhotos receive the request with company_id set.
        getMainActivity().getAnalytics().trackCompanyEvent("AddReview", companyInfo);
        apiRequest.addLongParam("company_id", companyInfo.id);

        final ArrayList<AddedPhoto> uploaded = getPhotosWithUri();
        // With no photos the request runs immediately; otherwise uploadPhotos is handed the
        // prepared request.
        if (CommonUtils.isEmptyCollection(uploaded)) {
            executeRequest(new FlaggedModelRequest(this, apiRequest, false));
        } else {
            uploadPhotos(apiRequest, uploaded);
        }
    }

    /**
     * Broadcasts only for a draft with a positive id; the photo count extra is added only when
     * photos exist, and the company id extra only when the draft is ready. Always returns false,
     * the value submitItem passes back to the base class.
     */
    protected boolean onReviewAdded(final ReviewDraft reviewDraft) {
        if (reviewDraft.id > 0) {
            getMainActivity().getAnalytics().trackCompanyEvent("AddedReview", companyInfo);
            final Intent intent = new Intent(REVIEW_ADDED_ACTION);
            if (!CommonUtils.isEmptyCollection(reviewDraft.photos)) {
                intent.putExtra(PHOTOS_ADDED_ACTION, reviewDraft.photos.size());
            }
            if (reviewDraft.isReady()) {
                intent.putExtra(ExtraKey.COMPANY_ID.toString(), reviewDraft.targetId);
            }
            BroadcastHelper.sendBroadcast(getMainActivity(), intent);
        }
        return false;
    }

    protected String getResultMessage(final ReviewDraft reviewDraft) {
        // Verified reviews report as published and others as awaiting moderation; a prize appends
        // a second line.
        String message = getString(reviewDraft.verified ?
                R.string.ru_yell_review_published : R.string.ru_yell_review_moderated);
        if (hasPrize(reviewDraft)) {
            message += "\n" + getString(R.string.ru_yell_won_prize_message);
        }
        return message;
    }

    @Override
    public void onViewMeasured(final View view) {
        adjustScroll((RelativeLayout) view);
    }

    @Override
    protected boolean isValidResult(final Object result) {
        // Only ReviewDraft results are accepted.
        return result instanceof ReviewDraft;
    }

    /**
     * Both the share descriptor text and, through getSubtitle, the share text use this title.
     */
    protected String getReviewTitle(final ReviewDraft result) {
        return getString(R.string.ru_yell_my_review_of_company, result.getName());
    }

    protected String getSubtitle(final ReviewDraft result) {
        return getReviewTitle(result);
    }

    @Override
    protected void onBeforeRequest() {
        super.onBeforeRequest();
        clearOverlay(false);
    }

    @Override
    protected String getResultMessage(final Tag item) {
        return getResultMessage((ReviewDraft) item);
    }

    protected String getResponseText(final ReviewDraft result) {
        // The share URL is the review link only for a verified review with a non-blank link;
        // otherwise it is null.
        return result.verified && !CommonUtils.isBlank(result.link) ? result.link : null;
    }

    @Override
    protected void onAfterRequest() {
        super.onAfterRequest();
        clearOverlay(true);
    }

    @Override
    protected String getShareDescriptorText(final Tag item) {
        return getReviewTitle((ReviewDraft) item);
    }

    protected String getCompanyName(ReviewDraft result) {
        return result.getName();
    }

    @Override
    protected void resetInput() {
        super.resetInput();
        // The keyboard is hidden after the base reset has run.
        CommonUtils.hideKeyboard(reviewText);
    }

    @Override
    protected String getShareText(final Tag item) {
        return getSubtitle((ReviewDraft) item);
    }

    /**
     * Supplies the Facebook share text from the draft's getLastPhoto value.
     */
    protected String getDateText(final ReviewDraft result) {
        return result.getLastPhoto();
    }

    @Override
    protected String validateInput() {

        // Text errors come before score errors. For a non-paid user, a 40-character text fails
        // with the text message naming 50 and 10000; a 60-character text with no stars fails with
        // the score message; a 60-character text with 3 stars returns null, meaning valid.
        final String txt = CommonUtils.getTextString(reviewText, true);
        final int rating = ratingStars.getRating();
        // Paid accounts need a longer review text
        final int textLimit = AccountType.Paid == getAppSession().getUserStatus() ? 350 : 50;
        return !TextUtils.isEmpty(txt) && txt.length() >= textLimit && txt.length() <= 10000
                ? rating < 1 ? getString(R.string.ru_yell_no_review_score) : null
                : getString(R.string.ru_yell_no_review_text, textLimit, 10000);
    }

    protected int getActionTextRes(final ReviewDraft result) {
        // Prize drafts get the prize button label; all others keep the base label.
        return hasPrize(result) ? R.string.ru_yell_get_prize : super.getResultButtonText(result);
    }

    @Override
    protected String getShareUrl(final Tag item) {
        return getResponseText((ReviewDraft) item);
    }

    @Override
    protected String getVkText(final Tag item) {
        return getCompanyName((ReviewDraft) item);
    }

    /**
     * When there is a prize, opens ContestWinnerFragment with the prize name and code. Otherwise
     * falls back to the base onResultButtonClicked.
     */
    protected void openPrizeForm(final ReviewDraft result) {
        if (hasPrize(result)) {
            final ContestWinnerFragment contestWinnerFragment = new ContestWinnerFragment();
            final Bundle bundle = new Bundle();
            // The prize name and code reach the winner screen as its fragment arguments, under its
            // own keys.
            bundle.putString(ContestWinnerFragment.PRIZE_NAME_KEY, result.prize);
            bundle.putString(ContestWinnerFragment.WINNER_CODE_KEY, result.prizeCode);
            contestWinnerFragment.setArguments(bundle);
            getMainActivity().getScreenController().replaceTopFragment(contestWinnerFragment, false);
        } else {
            super.onResultButtonClicked(result);
        }
    }

    @Override
    protected String getFacebookText(final Tag item) {
        return getDateText((ReviewDraft) item);
    }

    @Override
    protected int getResultButtonText(final Tag item) {
        return getActionTextRes((ReviewDraft) item);
    }

    @Override
    protected void onResultButtonClicked(final Tag item) {
        openPrizeForm((ReviewDraft) item);
    }

    @Override
    protected final void onSubmit() {
        // onSubmit is final, so subclasses change submission only through unbindUploadService and
        // submitRequest. When auth cannot be applied to the request, the login prompt is shown and
        // nothing is sent.
        final ApiRequest apiRequest = new ApiRequest(unbindUploadService())
                .addParam("text", CommonUtils.getTextString(reviewText, true))
                .addIntParam("score", ratingStars.getRating());
        if (!getAppSession().applyAuth(apiRequest)) {
            showLoginRequired();
        } else {
            submitRequest(apiRequest);
        }
    }

    @Override
    protected boolean submitItem(final Tag item) {
        return onReviewAdded((ReviewDraft) item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Later methods dereference these views without null checks, so the layout from
        // getFormLayoutRes has to contain all three ids.
        form = (MeasuredRelativeLayout) findViewOrNull(R.id.ru_yell_add_review_form);
        ratingStars = (RatingStarsView) findViewOrNull(R.id.ru_yell_review_set_score);
        reviewText = (EditText) findViewOrNull(R.id.ru_yell_review_text_field);
    }

    @Override
    public void onDestroyView() {
        // After the view is gone, the form no longer holds this fragment as its listener.
        form.setOnViewMeasureListener(null);

        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered on every start and removed in onStop, so measures made while
        // stopped never reach adjustScroll.
        form.setOnViewMeasureListener(this);
        // tracked flips to true on the first start and is saved, so it stays set across
        // recreation.
        if (!tracked) {
            tracked = true;
        }
    }

    @Override
    public void onStop() {
        form.setOnViewMeasureListener(null);

        super.onStop();
    }

    @Override
    protected int getFormLayoutRes() {
        return R.layout.ru_yell_fragment_add_review;
    }
}
