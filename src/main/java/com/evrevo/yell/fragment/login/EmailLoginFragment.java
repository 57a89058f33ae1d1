/*
 * Runs the e-mail sign-in screen, which can also register a new account when registerMode is set.
 * onActivityCreated looks up the fields and shapes the screen for the mode. Focus changes validate
 * each field as the user leaves it, and validateInput runs both checks again. onInputValid then
 * sends one USER_AUTH request through submitRequest, with the fields disabled between
 * onBeforeRequest and onAfterRequest. The view fields are assigned only in onActivityCreated, so
 * validation, submission and the click handlers depend on it having run first.
 */
package com.evrevo.yell.fragment.login;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class EmailLoginFragment extends BaseLoginFragment implements
		View.OnFocusChangeListener, TextView.OnEditorActionListener {
	private EditText emailField;
	private EditText passwordField;
	private TextView emailErrorView;
	private TextView passwordErrorView;
	private boolean registerMode;

	private static final String REGISTER_EXTRA = EmailLoginFragment.class.getName() + "_register";

	/**
	 * Writes the argument only for registration; in the login case nothing is stored, and
	 * registerMode keeps its field default of false.
	 */
	public static EmailLoginFragment newInstance(final boolean register) {
		EmailLoginFragment fragment = new EmailLoginFragment();
		if (register) {
			CommonUtils.setBooleanArgument(fragment, REGISTER_EXTRA, true);
		}
		return fragment;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_fragment_yell_login;
	}

	@Override
	protected void onSaveCustomState(Bundle out) {
		// registerMode is written before the base state, so it survives recreation alongside
		// whatever the base class saves.
		writeBoolean(out, REGISTER_EXTRA, registerMode);
		super.onSaveCustomState(out);
	}

	@Override
	protected void onRestoreCustomState(Bundle savedInstanceState,
			boolean preferJavaState) {
		super.onRestoreCustomState(savedInstanceState, preferJavaState);
		// The stored flag is skipped only when preferJavaState is false and registerMode is
		// already true. For example, with registerMode true and preferJavaState false the mode
		// stays registration, while with preferJavaState true the bundle value always wins.
		if (preferJavaState || !registerMode) {
			registerMode = readBoolean(savedInstanceState, REGISTER_EXTRA, preferJavaState);
		}
	}
	
	@Override
	protected void handleAuthResult(NewUser user) {
		// When the screen was opened for a LoginFragment, it closes with the user as the result
		// instead of running the base handling.
		if (getTargetFragment() instanceof LoginFragment) {
			getMainActivity().getScreenController().closeWithResult(user);
		}
		else {
			super.handleAuthResult(user);
		}
	}

	@Override
	protected void onInputValid() {
		// A second tap while a request is in flight is dropped, so only one auth request is sent.
		if (isRequestRunning()) {
			return;
		}
		
		final ApiRequest request = new ApiRequest(ApiMethod.USER_AUTH)
		.addIntParam("type", SocialNetwork.YELL.code)
		.addParam("identity", CommonUtils.getTextString(emailField, true))
		.addParam("credential", CommonUtils.getTextString(passwordField, false));
		// Registration adds register=1; without it the same USER_AUTH call is a sign-in.
		if (registerMode) {
			request.addParam("register", "1");
		}

		submitRequest(request);
	}

	@Override
	protected void onBeforeRequest() {
		// The fields are locked while the request runs, so the sent identity and credential cannot
		// change under it; onAfterRequest unlocks them.
		setViewEnabled(emailField, false);
		setViewEnabled(passwordField, false);
	}

	@Override
	protected void onAfterRequest() {
		setViewEnabled(emailField, true);
		setViewEnabled(passwordField, true);
	}

	@Override
	public String getTitle() {
		return registerMode ? "Registration" : "Login with e-mail";
	}

	@Override
	protected void resetInput() {
		CommonUtils.hideKeyboard(emailField);
		CommonUtils.hideKeyboard(passwordField);
	}

	/**
	 * Returns null when both checks pass and the non-null "_" otherwise, so the result is only a
	 * pass or fail flag. The validators receive the error views.
	 */
	@Override
	protected String validateInput() {
		// Clearing focus fires onFocusChange with hasFocus false for whichever field held it,
		// before the explicit checks run.
		emailField.clearFocus();
		passwordField.clearFocus();

		// The password is only checked once the e-mail is valid
		return validateEmail(emailField, emailErrorView)
				&& validateNotEmpty(passwordField, passwordErrorView) ? null : "_";
	}

	@Override
	protected int getActionButtonId() {
		return R.id.ru_yell_do_login_btn;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In registration mode the forgot-password link is hidden, and the button label and key
		// image switch to their register variants.
		View forgotPassword = findViewOrNull(R.id.ru_yell_login_help);
		forgotPassword.setOnClickListener(this);
		setVisible(forgotPassword, !registerMode);

		TextView doLoginButton = (TextView) findViewOrNull(R.id.ru_yell_do_login_btn);
		doLoginButton.setOnClickListener(this);
		doLoginButton.setText(registerMode ? R.string.ru_yell_register : R.string.ru_yell_user_login);

		View togglePasswordBtn = findViewOrNull(R.id.ru_yell_toggle_password);
		togglePasswordBtn.setOnClickListener(this);

		emailField = (EditText) findViewOrNull(R.id.ru_yell_login_email);
		emailField.setOnFocusChangeListener(this);
		passwordField = (EditText) findViewOrNull(R.id.ru_yell_login_password);
		passwordField.setOnFocusChangeListener(this);

		emailErrorView = (TextView) findViewOrNull(R.id.ru_yell_login_email_error);
		passwordErrorView = (TextView) findViewOrNull(R.id.ru_yell_login_pass_error);

		ImageView bigKey = (ImageView) findViewOrNull(R.id.ru_yell_login_key_image);
		bigKey.setImageResource(registerMode ? R.drawable.ru_yell_register_key : R.drawable.ru_yell_login_key);
	}

	@Override
	public void onClick(View v) {
		 super.onClick(v);
		// super.onClick runs first for every click; only the help link and the password toggle are
		// handled here.
		if (v.getId() == R.id.ru_yell_login_help) {
			getMainActivity().getScreenController().openFragment(
					new RemindPasswordFragment());
		}
		else if (v.getId() == R.id.ru_yell_toggle_password) {
			// Compares against the exact visible-password type. Visible becomes TYPE_CLASS_TEXT
			// with a masked password; any other value, including masked, becomes visible.
			passwordField.setInputType(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ?
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			// Re-set the text so the cursor moves to its end
			passwordField.post(new Runnable() {
				@Override
				public void run() {
					// Runs from post, after the input type change has been applied, and reads the
					// text without the flag used for the e-mail.
					final String text = CommonUtils.getTextString(passwordField, false);
					passwordField.setText("");
					passwordField.append(text);
				}
			});
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The submit key on the e-mail field moves focus to the password field. On the password
		// field it only hides the keyboard and does not submit. Both cases are consumed; any other
		// key returns false.
		if (CommonUtils.isSubmitKey(event, actionId)) {
			if (v == emailField) {
				passwordField.requestFocus();
				return true;
			}
			else if (v == passwordField) {
				CommonUtils.hideKeyboard(v);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View anotherField, boolean hasFocus) {
		// Each field is validated on every focus change, with hasFocus passed along so the
		// validator can tell entering from leaving.
		if (anotherField == emailField) {
			validateEmail(emailField, emailErrorView,
					hasFocus);
		}
		else if (anotherField == passwordField) {
			validateNotEmpty(passwordField, passwordErrorView,
					hasFocus);
		}

	}
}
