/*
 * Base for auth forms. It sends an ApiRequest wrapped in UserAuthRequest, and on a NewUser result
 * it logs the session in, tracks the event, registers push tokens, sets the skip-login preference
 * and closes with a result. targetInfo survives state save and restore and is returned in the
 * closing Message with the target request code. A non-NewUser result, or a session still logged
 * out after login, ends as AUTH_FAILED.
 */
package com.evrevo.yell.fragment.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.PrefKey;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Message;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.PushHelper;
import com.evrevo.yell.remote.UserAuthRequest;

abstract class BaseLoginFragment extends AuthFormFragment {

	public static final String TARGET_INFO_KEY = BaseLoginFragment.class.getName() + "_target_info";

	private Bundle targetInfo;

	protected void returnResult() {
		Fragment target = getTargetFragment();
		// The request code is 0 when there is no target fragment.
		getMainActivity().getScreenController().closeWithResult(
				new Message(target == null ? 0 : getTargetRequestCode(), targetInfo));
	}

	@Override
	protected void onSaveCustomState(Bundle bundle) {
		writeParcelable(bundle, TARGET_INFO_KEY, targetInfo);
		super.onSaveCustomState(bundle);
	}

	@Override
	protected void onRestoreCustomState(Bundle bundle, boolean replace) {
		super.onRestoreCustomState(bundle, replace);

		// replace overwrites a held targetInfo, and otherwise it is read only when none is held.
		if (replace || targetInfo == null) {
			targetInfo = readValue(Bundle.class, bundle, TARGET_INFO_KEY, replace);
		}
	}

	@Override
	public void onRequestError(TaskError error) {
		// Every failure path in this class ends here, including a wrong result type and a login
		// that did not take.
		finishRequest(true);
		showTaskError(error, R.string.ru_yell_auth_failed);
	}

	protected void handleAuthResult(NewUser user) {
		final Fragment target = getTargetFragment();

		// The login is passed the target fragment's tag, or null when there is no target.
		getAppSession().login(user, target != null ? target.getTag() : null);

		// If the session is still not logged in after login, the result counts as an auth
		// failure.
		if (getAppSession().isLoggedIn()) {
			// The event name tells registration from login by user.isNewUser.
			getMainActivity().getAnalytics()
					.trackEvent(user.isNewUser ? "Successful registration" : "Successful login", "");

			PushHelper.registerPushTokens(getMainActivity());
			PrefKey.SKIP_LOGIN.saveBoolean(getMainActivity(), true).apply();
			// Subclasses can override returnResult to navigate instead of closing.
			returnResult();
		}
		else {
			onRequestError(TaskError.AUTH_FAILED);
		}
	}

	protected final void submitRequest(ApiRequest request) {

		// A second submit while a request is running is dropped.
		if (!isRequestRunning()) {
			executeRequest(new UserAuthRequest(this, request));
		}
	}

	@Override
	public void onRequestSuccess(Object result) {
		if (result instanceof NewUser) {
			// The request is finished before the user is handled, so a later auth failure reports
			// on a finished request.
			finishRequest(false);
			handleAuthResult((NewUser) result);
		}
		else {
			onRequestError(TaskError.AUTH_FAILED);
		}
	}

}
