/*
 * A booking form that collects a user's name plus a phone number (through the phone block passed
 * to the base class) and sends a COMPANY_BOOK request for one company and partner. State restore
 * recovers companyInfo and partner, and restoreForm then either fills the company label or shows a
 * load error. validateInput combines the base checks with a non-empty name check, and onInputValid
 * builds the request from partner, company id, name and phone. A response counts as success only
 * when it equals Boolean.TRUE. Errors finish the request and show a load error.
 */
package com.evrevo.yell.fragment.company;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.NotificationFragment;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.SuccessCheckTask;

public class CompanyBookingFragment extends NotificationFragment
        implements DialogInterface.OnDismissListener, RequestListener {

    public static final String appointPartnerKey = CompanyBookingFragment.class.getName() + "_appoint_partner";

    private static final String appointUserNameKey = CompanyBookingFragment.class.getName() + "_appoint_user_name";
    private static final String appointUserPhoneCodeKey =
            CompanyBookingFragment.class.getName() + "_appoint_user_phone_code";
    private static final String appointUserPhoneNumberKey =
            CompanyBookingFragment.class.getName() + "_appoint_user_phone_number";

    private CompanyInfoParcelable companyInfo;
    private String partner;

    private EditText nameEdit;
    private TextView companyLabel;
    private TextView nameError;

    public CompanyBookingFragment() {
        // The base class gets the phone block view id and the two keys under which it stores the
        // phone code and number.
        super(R.id.ru_yell_book_user_phone_block, appointUserPhoneCodeKey, appointUserPhoneNumberKey);
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_book_doctor;
    }

    @Override
    public String getTitle() {
        return "Appointment booking form";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_book_appointment;
    }

    @Override
    protected void onSaveCustomState(final Bundle outState) {
        writeParcelable(outState, ExtraKey.COMPANY_INFO, (Parcelable) companyInfo);
        writeString(outState, appointPartnerKey, partner);
        // The name field is saved under its own key and put back by restoreExtras, while the phone
        // parts are saved by the superclass.
        saveTextField(outState, appointUserNameKey, nameEdit);
        super.onSaveCustomState(outState);
    }

    @Override
    protected void onRestoreCustomState(final Bundle savedState, final boolean hasSavedState) {
        super.onRestoreCustomState(savedState, hasSavedState);
        // A companyInfo that is already set is kept; only a null one is read through readValue,
        // with hasSavedState passed on.
        if (companyInfo == null) {
            companyInfo = readValue(CompanyInfoParcelable.class, savedState, ExtraKey.COMPANY_INFO, hasSavedState);
        }
        // A partner only matters together with a company: without companyInfo it is cleared, so
        // restoreForm and onInputValid both take their error branches.
        if (companyInfo != null) {
            if (CommonUtils.isBlank(partner)) {
                partner = readString(savedState, appointPartnerKey, hasSavedState);
            }
        } else {
            partner = null;
        }
    }

    @Override
    protected void handleError(final TaskError taskError) {
        finishRequest(true);
        showTaskError(taskError, R.string.ru_yell_load_error);
    }

    @Override
    protected void setFieldsEnabled(final boolean enabled) {
        super.setFieldsEnabled(enabled);
        setViewEnabled(nameEdit, enabled);
    }

    @Override
    protected boolean isSuccess(final Object obj) {
        return Boolean.TRUE.equals(obj);
    }

    @Override
    protected String getMessage(final Object obj) {
        return getString(R.string.ru_yell_book_sucess_message);
    }

    @Override
    protected void onInputValid() {
        // Connectivity is checked first; when offline, only a no-internet message is shown and no
        // request is built.
        if (!CommonUtils.isNetworkConnected(getMainActivity())) {
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
        } else if (companyInfo != null && !CommonUtils.isBlank(partner)) {
            final ApiRequest request = new ApiRequest(ApiMethod.COMPANY_BOOK);
            request.addParam("partner", partner)
                    .addLongParam("id", companyInfo.id)
                    .addParam("name", CommonUtils.getTextString(nameEdit, true));
            // collectPhone adds the phone to the same params map as the partner, id and name
            // fields, under the name "phone".
            collectPhone(request.getParams(), "phone");
            executeRequest(new SuccessCheckTask(this, request));
        } else {
            showMessage(R.string.ru_yell_error_request);
        }
    }

    @Override
    protected void restoreExtras(final Bundle savedInstanceState) {
        restoreField(nameEdit, savedInstanceState, appointUserNameKey);
    }

    @Override
    protected void resetInput() {
        CommonUtils.hideKeyboard(nameEdit);
        super.resetInput();
    }

    @Override
    protected String validateInput() {
        final String errorTag = super.validateInput();
        nameEdit.clearFocus();
        // validateNotEmpty always runs first, so the name error is shown even when the base
        // already failed. If the base tag is non-null, it is returned. With a null base tag, a
        // false result from validateNotEmpty yields "_" so the caller still gets a non-null error
        // tag, and a true result yields null.
        return validateNotEmpty(nameEdit, nameError) || errorTag != null ? errorTag : "_";
    }

    @Override
    protected int getActionButtonId() {
        return R.id.ru_yell_btn_book_send;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        companyLabel = (TextView) findViewOrNull(R.id.ru_yell_book_company_label);
        nameEdit = (EditText) findViewOrNull(R.id.ru_yell_book_user_name);
        // The fragment is the focus listener, so the name field gets checked in onFocusChange.
        nameEdit.setOnFocusChangeListener(this);
        nameError = (TextView) findViewOrNull(R.id.ru_yell_book_user_name_error);
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (v == nameEdit) {
            // hasFocus is passed through, so the check can react differently when the field gains
            // focus than when it loses it.
            validateNotEmpty(nameEdit, nameError, hasFocus);
        }
    }

    @Override
    protected void restoreForm() {
        if (companyInfo != null && !CommonUtils.isBlank(partner)) {
            // While a request is running, the form is left untouched and loading is not stopped,
            // so saved values do not overwrite in-flight input.
            if (!isRequestRunning()) {
                applySavedState();
                CommonUtils.setText(companyLabel, companyInfo.name);
                stopLoading();
            }
        } else {
            showMessage(R.string.ru_yell_load_error);
        }
    }

    @Override
    protected boolean hasChanges() {
        // Only the name field counts as a change; phone input is not considered here.
        return !isFieldEmpty(nameEdit);
    }
}
