/*
 * Shows a contest-winner form. restoreForm either fetches a winner code and prize name with
 * CodePrizeTask, when none is held and the user is logged in, or shows the form for a known code.
 * The form shows the prize in a label and collects first name, last name and email, while
 * NotificationFragment handles a phone block. Valid input is sent with the code in a
 * SuccessMessageTask, whose result is judged by isSuccess and getMessage. The code, the prize name
 * and the field texts are saved and restored, and the prize name is kept only while a code exists.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.CodePrizeTask;
import com.evrevo.yell.remote.SuccessMessageTask;

public class ContestWinnerFragment extends NotificationFragment {

    public static final String PRIZE_NAME_KEY = ContestWinnerFragment.class.getName() + "_contest_prize_name";
    public static final String WINNER_CODE_KEY = ContestWinnerFragment.class.getName() + "_winner_code";

    private static final String FIRST_NAME_KEY = ContestWinnerFragment.class.getName() + "_winner_first_name";
    private static final String LAST_NAME_KEY = ContestWinnerFragment.class.getName() + "_winner_last_name";
    private static final String EMAIL_KEY = ContestWinnerFragment.class.getName() + "_winner_email";
    private static final String PHONE_CODE_KEY = ContestWinnerFragment.class.getName() + "_winner_phone_code";
    private static final String PHONE_NUMBER_KEY = ContestWinnerFragment.class.getName() + "_winner_phone_number";
    private String prizeName;
    private String winnerCode;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private TextView firstNameError;
    private TextView lastNameError;
    private TextView emailError;
    private TextView labelView;
    private CodePrizeTask pendingRequest;

    public ContestWinnerFragment() {
        // The superclass gets the phone block's view id and the keys for saving the phone code and
        // number.
        super(R.id.ru_yell_winner_phone_block, PHONE_CODE_KEY, PHONE_NUMBER_KEY);
    }

    @Override
    public int getTitleRes() {
        // With no winner code there is no title; 0 makes getTitleText return an empty string.
        return CommonUtils.isBlank(winnerCode) ? 0 : R.string.ru_yell_congratulations;
    }

    @Override
    public String getTitle() {
        return "Contest winner form";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_contest_winner;
    }

    @Override
    protected void onSaveCustomState(final Bundle bundle) {
        writeString(bundle, PRIZE_NAME_KEY, prizeName);
        writeString(bundle, WINNER_CODE_KEY, winnerCode);

        // Field texts are saved under private keys and put back by restoreExtras.
        saveTextField(bundle, FIRST_NAME_KEY, firstNameField);
        saveTextField(bundle, LAST_NAME_KEY, lastNameField);
        saveTextField(bundle, EMAIL_KEY, emailField);

        super.onSaveCustomState(bundle);
    }

    @Override
    protected void onRestoreCustomState(final Bundle bundle, final boolean isView) {
        super.onRestoreCustomState(bundle, isView);

        // A code already in memory is never replaced by a restore; with isView true the arguments
        // are read before saved state.
        if (CommonUtils.isBlank(winnerCode)) {
            winnerCode = readString(bundle, WINNER_CODE_KEY, isView);
        }

        if (CommonUtils.isBlank(winnerCode)) {
            // A prize name without a code is dropped, so a stale prize label cannot appear.
            prizeName = null;
        }
        else {
            if (CommonUtils.isBlank(prizeName)) {
                prizeName = readString(bundle, PRIZE_NAME_KEY, isView);
            }
        }
    }

    @Override
    public void onRequestSuccess(final Object data) {
        // A CodePrizePair carries the code first and the prize name second; any other result, such
        // as the send result, goes to the superclass.
        if (data instanceof CodePrizeTask.CodePrizePair) {
            final CodePrizeTask.CodePrizePair codeData = (CodePrizeTask.CodePrizePair) data;
            winnerCode = codeData.first;
            prizeName = codeData.second;

            showWinnerForm();
        }
        else {
            super.onRequestSuccess(data);
        }
    }

    @Override
    protected void handleError(TaskError error) {
        // Passes whether a winner code is known, then shows an error title and the task error.
        finishRequest(!CommonUtils.isBlank(winnerCode));
        setActionBarTitle(getString(R.string.ru_yell_error));
        showTaskError(error, R.string.ru_yell_load_error);
    }

    @Override
    protected void setFieldsEnabled(final boolean value) {
        super.setFieldsEnabled(value);

        setViewEnabled(firstNameField, value);
        setViewEnabled(lastNameField, value);
        setViewEnabled(emailField, value);
    }

    @Override
    protected boolean isSuccess(final Object data) {
        // Only a SuccessMessagePair whose first value is Boolean.TRUE counts as success; null or
        // false counts as failure.
        return data instanceof SuccessMessageTask.SuccessMessagePair && Boolean.TRUE.equals(((SuccessMessageTask.SuccessMessagePair) data).first);
    }

    @Override
    protected String getMessage(final Object data) {
        // Expects a SuccessMessagePair; any other type throws ClassCastException.
        return ((SuccessMessageTask.SuccessMessagePair) data).second;
    }

    @Override
    protected void onInputValid() {
        // Checks run in order: network, then winner code, then auth. Each failure shows a message
        // and sends nothing.
        if (!CommonUtils.isNetworkConnected(getMainActivity())) {
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
        }
        else if (CommonUtils.isBlank(winnerCode)) {
            showMessage(R.string.ru_yell_error_request);
        }
        else {
            final ApiRequest request = new ApiRequest(ApiMethod.CONTEST_WINNER_SEND);
            if (!getAppSession().applyAuth(request)) {
                showNotAuthorized();
            }
            else {
                request.addParam("winner_code", winnerCode)
                        .addParam("first_name", CommonUtils.getTextString(firstNameField, true))
                        .addParam("last_name", CommonUtils.getTextString(lastNameField, true))
                        .addParam("email", CommonUtils.getTextString(emailField, true));

                // The phone from the superclass's block is added to the same parameters under
                // phone_number.
                collectPhone(request.getParams(), "phone_number");
                executeRequest(new SuccessMessageTask(this, request));
            }
        }
    }

    @Override
    protected void restoreExtras(final Bundle bundle) {
        restoreField(firstNameField, bundle, FIRST_NAME_KEY);
        restoreField(lastNameField, bundle, LAST_NAME_KEY);
        restoreField(emailField, bundle, EMAIL_KEY);
    }

    @Override
    protected void resetInput() {
        CommonUtils.hideKeyboard(firstNameField);
        CommonUtils.hideKeyboard(lastNameField);
        CommonUtils.hideKeyboard(emailField);

        super.resetInput();
    }

    @Override
    protected String validateInput() {
        final String editErr = super.validateInput();

        firstNameField.clearFocus();
        lastNameField.clearFocus();
        emailField.clearFocus();

        // The && chain stops at the first invalid field, so later error views are not updated in
        // that pass. "_" is only a non-null marker for invalid input, and an error from the
        // superclass takes precedence over it.
        final String inputErr = validateNotEmpty(firstNameField, firstNameError)
                && validateNotEmpty(lastNameField, lastNameError)
                && validateEmail(emailField, emailError) ? null : "_";
        return null == editErr ? inputErr : editErr;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.ru_yell_btn_winner_send;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        labelView = (TextView) findViewOrNull(R.id.ru_yell_winner_label_text);
        firstNameField = (EditText) findViewOrNull(R.id.ru_yell_winner_first_name);
        // The layout must contain these fields, since listeners are set without null checks.
        firstNameField.setOnFocusChangeListener(this);
        lastNameField = (EditText) findViewOrNull(R.id.ru_yell_winner_last_name);
        lastNameField.setOnFocusChangeListener(this);
        emailField = (EditText) findViewOrNull(R.id.ru_yell_winner_email);
        emailField.setOnFocusChangeListener(this);

        firstNameError = (TextView) findViewOrNull(R.id.ru_yell_winner_first_name_error);
        lastNameError = (TextView) findViewOrNull(R.id.ru_yell_winner_last_name_error);
        emailError = (TextView) findViewOrNull(R.id.ru_yell_winner_email_error);
    }

    @Override
    public void onDestroyView() {
        if (hasPendingRequest()) {
            // A running code request is cancelled with the view, and the reference is dropped
            // either way.
            pendingRequest.cancel();
        }
        pendingRequest = null;

        super.onDestroyView();
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        super.onFocusChange(view, hasFocus);

        // Each of the three fields is revalidated when its focus changes, with hasFocus passed
        // along.
        if (view == firstNameField) {
            validateNotEmpty(firstNameField, firstNameError, hasFocus);
        }
        if (view == lastNameField) {
            validateNotEmpty(lastNameField, lastNameError, hasFocus);
        }
        if (view == emailField) {
            validateEmail(emailField, emailError, hasFocus);
        }
    }

    private boolean hasPendingRequest() {
        return CommonUtils.isTaskRunning(pendingRequest);
    }

    private void showNotAuthorized() {
        showMessage(R.string.ru_yell_not_authorized);
    }

    private void showWinnerForm() {
        if (isAdded()) {
            hideProgress();

            setActionBarTitle(getTitleText(getMainActivity()));

            // A blank prize name gives an empty string in the label format; otherwise it is
            // trimmed.
            final String prize = CommonUtils.isBlank(prizeName) ? "" : prizeName.trim();
            final CharSequence label = getString(R.string.ru_yell_winner_form_message_format, prize);
            CommonUtils.setText(labelView, label);

            stopLoading();
        }
    }

    private void setActionBarTitle(final String title) {
        final ActionBar toolbar = getToolbar();
        if (null != toolbar) {
            // A null title shows as empty text.
            toolbar.setTitle(null != title ? title.trim() : "");
        }
    }

    @Override
    protected void restoreForm() {
        // Not logged in shows a message. A missing code starts a fetch unless one is already
        // running. A known code shows the form and reapplies saved state.
        if (!getAppSession().isLoggedIn()) {
            showNotAuthorized();
        }
        else if (CommonUtils.isBlank(winnerCode)) {
            if (!hasPendingRequest()) {
                if (!CommonUtils.isNetworkConnected(getMainActivity())) {
                    showMessage(R.string.ru_yell_no_internet);
                }
                else {
                    final ApiRequest request = new ApiRequest(ApiMethod.CONTEST_WINNER_CODE);
                    if (!getAppSession().applyAuth(request)) {
                        showNotAuthorized();
                    }
                    else {
                        // The prize name is cleared before a new fetch so only the fetched name is
                        // shown.
                        prizeName = null;
                        // The task is kept so hasPendingRequest blocks a duplicate fetch and
                        // onDestroyView can cancel it.
                        pendingRequest = (CodePrizeTask) new CodePrizeTask(this, request).execute();
                    }
                }
            }
        }
        else {
            showWinnerForm();
            applySavedState();
        }
    }

    @Override
    protected boolean hasChanges() {
        // Any non-empty name or email field counts as a change; the phone fields are not checked
        // here.
        return !isFieldEmpty(firstNameField) || !isFieldEmpty(lastNameField) || !isFieldEmpty(emailField);
    }
}
