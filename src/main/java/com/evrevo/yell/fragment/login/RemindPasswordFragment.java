/*
 * A form that sends the entered e-mail in a USER_REMIND request. A Boolean true result shows a
 * success message and goes back. Any other result, or any error, shows a load error. validateInput
 * returns null when validateEmail passes and "_" otherwise, and the field is also validated on
 * each focus change. onInputValid sends the request unless one is already running.
 */
package com.evrevo.yell.fragment.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ReminderCheckRequest;

public class RemindPasswordFragment extends AuthFormFragment implements View.OnFocusChangeListener,
		TextView.OnEditorActionListener {

	private EditText emailField;
	private TextView emailError;

	@Override
	public String getTitle() {
		return "Remind password";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_fragment_remind_password;
	}

	@Override
	public void onRequestError(TaskError error) {
		finishRequest(true);
		showTaskError(error, R.string.ru_yell_load_error);
	}

	@Override
	public void onRequestSuccess(Object result) {
		// Only Boolean.TRUE counts as success, so false or null becomes LOAD_ERROR.
		if (Boolean.TRUE.equals(result)) {
			finishRequest(false);
			getMainActivity().getUiController().showMessageById(R.string.ru_yell_succeeded_remind);
			// Going back closes this form once the message is shown.
			getMainActivity().onBackPressed();
		}
		else {
			onRequestError(TaskError.LOAD_ERROR);
		}
	}

	@Override
	protected void onInputValid() {
		if (!isRequestRunning()) {
			ApiRequest request = new ApiRequest(ApiMethod.USER_REMIND).addParam("email",
					CommonUtils.getTextString(emailField, true));
			executeRequest(new ReminderCheckRequest(this, request));
		}
	}

	@Override
	protected void onBeforeRequest() {
		// Inputs are disabled by hiding the e-mail field, which onAfterRequest shows again.
		CommonUtils.setVisible((View) emailField, false);
	}

	@Override
	protected void onAfterRequest() {
		CommonUtils.setVisible((View) emailField, true);
	}

	@Override
	protected void resetInput() {
		CommonUtils.hideKeyboard(emailField);
	}

	@Override
	protected String validateInput() {
		// "_" is only a non-null marker. The error view is passed to validateEmail, and the
		// returned string carries no message.
		return validateEmail(emailField, emailError) ? null : "_";
	}

	@Override
	protected int getActionButtonId() {
		return R.id.ru_yell_do_remind_btn;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) findViewOrNull(R.id.ru_yell_do_remind_btn)).setOnClickListener(this);

		emailField = (EditText) findViewOrNull(R.id.ru_yell_remind_email);
		emailField.setOnFocusChangeListener(this);
		emailField.setOnEditorActionListener(this);
		emailError = (TextView) findViewOrNull(R.id.ru_yell_remind_email_error);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = true;

		// The submit key on the e-mail field only hides the keyboard and does not send. Returning
		// true for it stops the default action.
		if (CommonUtils.isSubmitKey(event, actionId)) {
			if (v == emailField) {
				CommonUtils.hideKeyboard(v);
			}
			else {
				handled = false;
			}
		}
		else {
			handled = false;
		}

		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == emailField) {
			// Validates on both gaining and losing focus, passing hasFocus through.
			validateEmail(emailField, emailError, hasFocus);
		}
	}
}
