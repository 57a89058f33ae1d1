/*
 * Reuses the add-review form to edit an existing review: newInstance packs the review id, owner
 * id, score, text and company into arguments, and the restore and bind steps decide whether
 * editing is allowed. bindCompany shows an error overlay instead of the form when the id is
 * missing, no one is logged in, or a different user owns the review. Submitting sends EDIT_REVIEW
 * with the review id and no photo upload, then broadcasts REVIEW_EDITED_ACTION, pops the fragment
 * and shows the result message. Any login, logout or account change either leaves the screen or
 * shows the refusal.
 */
package com.evrevo.yell.fragment.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.AppSettings;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.ReviewDraft;
import com.evrevo.yell.model.company.CompanyBase;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.FlaggedModelRequest;

public class EditReviewFragment extends AddReviewFragment implements LoadingView {
    /**
     * Broadcast sent after a successful edit, carrying the review id, text and score as extras.
     */
    public static final String REVIEW_EDITED_ACTION = EditReviewFragment.class.getName() + "_review_edited";
    /**
     * A reviewId below 1 means there is no review to edit, and it selects the load-error text in
     * showEditRefused.
     */
    private long reviewId;
    private long userId;

    /**
     * onLoggedIn, onAccountUpdated and onLoggedOut all end here. If the fragment is actively shown it
     * goes back; if it is only attached it shows the error overlay.
     */
    private void leaveOrShowRefused() {
        if (isActivelyShown()) {
            getMainActivity().onBackPressed();
        } else if (isAdded()) {
            showEditRefused();
        }
    }

    private void showEditRefused() {
        // Reuses an error view that is already present; otherwise inflates the error layout on a
        // semi-transparent white background with its retry button hidden.
        hideContent();
        TextView errorView = (TextView) findViewOrNull(R.id.ru_yell_load_error_view);
        if (null == errorView) {
            ViewGroup parentView = getSwitcherParent();
            View errorLayout = CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_error, parentView);
            errorLayout.setBackgroundColor(ContextCompat.getColor(getMainActivity(), R.color.ru_yell_semitransp_white));
            CommonUtils.setVisible(errorLayout.findViewById(R.id.ru_yell_load_error_button), false);
            errorView = (TextView) errorLayout.findViewById(R.id.ru_yell_load_error_view);
            parentView.addView(errorLayout);
        }
        // A missing id reads as a load error, and any other refusal reads as an authentication
        // failure.
        errorView.setText(reviewId < 1 ? R.string.ru_yell_load_error : R.string.ru_yell_auth_failed);
    }

    public static EditReviewFragment newInstance(final Review review, final CompanyBase company) {
        EditReviewFragment reviewFragment = new EditReviewFragment();
        final Bundle bundle = new Bundle();
        bundle.putLong(ExtraKey.REVIEW_ID.toString(), review.id);
        // The owner id comes from the author when one is present, otherwise from reviewerId.
        bundle.putLong(ExtraKey.USER_ID.toString(), null == review.author ? review.reviewerId : review.author.id);
        // Score and text are stored under AddReviewFragment's keys, the same ones its
        // onRestoreCustomState reads into pendingScore and pendingText.
        bundle.putInt(REVIEW_SCORE_KEY, review.score);
        bundle.putString(REVIEW_TEXT_KEY, review.text);
        // The review's own company wins over the one passed in; with neither, no company info is
        // stored.
        CompanyBase effectiveCompany = null == review.company ? company : review.company;
        if (null != effectiveCompany) {
            bundle.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(effectiveCompany));
        }
        reviewFragment.setArguments(bundle);
        return reviewFragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_edit_review;
    }

    @Override
    public String getTitle() {
        return "Edit review";
    }

    @Override
    protected void bindCompany() {
        // The ownership check runs only when userId is above 1; at 0 or 1, any logged-in user with
        // a valid reviewId reaches the form.
        if (reviewId < 1 || !getAppSession().isLoggedIn()
                || userId > 1 && !getAppSession().isCurrentUser(userId)) {
            showEditRefused();
        } else {
            super.bindCompany();
        }
    }

    @Override
    protected boolean bindUploadService() {
        return true;
    }

    @Override
    protected ApiMethod unbindUploadService() {
        return ApiMethod.EDIT_REVIEW;
    }

    @Override
    protected void onSaveCustomState(final Bundle state) {
        writeLong(state, ExtraKey.REVIEW_ID, reviewId);
        writeLong(state, ExtraKey.USER_ID, userId);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(final Bundle savedInstanceState, final boolean alwaysRestore) {
        super.onRestoreCustomState(savedInstanceState, alwaysRestore);
        // Ids are read when they are not yet set, or when alwaysRestore asks for them to be
        // overwritten.
        if (reviewId < 1 || alwaysRestore) {
            reviewId = readLong(savedInstanceState, ExtraKey.REVIEW_ID, alwaysRestore);
        }
        if (userId < 1 || alwaysRestore) {
            userId = readLong(savedInstanceState, ExtraKey.USER_ID, alwaysRestore);
        }
    }

    @Override
    protected void submitRequest(final ApiRequest apiRequest) {
        // Unlike adding, no company_id is sent and photos are not uploaded; the review is
        // addressed by its id alone.
        getMainActivity().getAnalytics().trackEvent("EditReview", reviewId + "");
        apiRequest.addLongParam("id", reviewId);
        executeRequest(new FlaggedModelRequest(this, apiRequest, true));
    }

    @Override
    protected boolean onReviewAdded(final ReviewDraft reviewDraft) {
        // The message and the controller are fetched before popFragment, and the message is shown
        // after it. Returning true differs from AddReviewFragment's false.
        final String message = getResultMessage(reviewDraft);
        final AppSettings appSettings = getMainActivity().getUiController();
        BroadcastHelper.sendBroadcast(getMainActivity(), new Intent(REVIEW_EDITED_ACTION)
                .putExtra(ExtraKey.REVIEW_ID.toString(), reviewDraft.id)
                .putExtra(REVIEW_TEXT_KEY, reviewDraft.text)
                .putExtra(REVIEW_SCORE_KEY, reviewDraft.score));
        popFragment();
        appSettings.showMessage(message);
        return true;
    }

    @Override
    public void onLoggedIn(final String loginTarget) {
        leaveOrShowRefused();
    }

    @Override
    public void onAccountUpdated() {
        leaveOrShowRefused();
    }

    @Override
    public void onLoggedOut() {
        leaveOrShowRefused();
    }

    @Override
    protected boolean submitItem(final Tag item) {
        return onReviewAdded((ReviewDraft) item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CommonUtils.setText((TextView) findViewOrNull(getActionButtonId()), getString(R.string.ru_yell_save));
        // The action button is relabelled Save and the gallery is hidden, which matches
        // submitRequest not uploading photos.
        setVisible(findViewOrNull(R.id.ru_yell_form_photo_gallery), false);
    }
}
