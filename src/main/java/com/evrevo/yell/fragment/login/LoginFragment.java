/*
 * Turns each social login into one USER_AUTH request that carries a network code, an identity and
 * a credential. onUserUpdate picks the identity per network. Facebook uses the account name or
 * fetches the id with a Graph me request and pairs it with the session's token. VK sends the
 * account name and external id. OK sends those or fetches a uid with OkUserTask and pairs it with
 * the session's token. loginMode, saved as its int code, decides where a successful login leads:
 * the start screen, the user's profile, or back to the target. inputEnabled blocks button clicks
 * while a request runs.
 */
package com.evrevo.yell.fragment.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Tag;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.PrefKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.profile.MyProfileFragment;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.OkUserTask;

import org.json.JSONObject;

/**
 * Start screen with social login buttons. A click only starts the external login through the
 * session; results come back through onUserUpdate, onAuthResult, events and request
 * callbacks.
 */
public class LoginFragment extends BaseLoginFragment {

	/**
	 * getReferent can return null, and onCompleted checks for that before touching the fragment.
	 */
	private static class FacebookMeCallback extends WeakRefHolder<LoginFragment> implements
			GraphRequest.GraphJSONObjectCallback {
		FacebookMeCallback(LoginFragment target) {
			super(target);
		}

		@Override
		public void onCompleted(JSONObject user, GraphResponse response) {
			final LoginFragment fragment = getReferent();

			// A null meRequest means cancelPendingLogin already ran, so a late callback is
			// ignored.
			if (fragment != null && fragment.isAdded() && fragment.meRequest != null) {
				final String atString = ArrayUtils.getString(user, "id");
				TaskError error = null;

				// With no id, the error text is chosen from the Graph error. Code 10, codes 200 to
				// 299, and sub-codes 458 and 464 give the cancelled text, and any other code gives
				// auth failed. For example, code 200 gives cancelled and code 190 with sub-code 0
				// gives auth failed. With no Graph error, the result is LOAD_ERROR.
				if (CommonUtils.isBlank(atString)) {
					if (response.getError() != null) {
						CommonUtils.logError(this, "FACEBOOK ERROR: %s", response.getError()
								.toString());
						final int errorCode = response.getError().getErrorCode();
						final int subErrorCode = response.getError().getSubErrorCode();

						// && binds tighter than ||, so the 200 to 299 range forms a single
						// condition.
						error = new TaskError(errorCode == 10 || errorCode >= 200
								&& errorCode <= 299 || subErrorCode == 458 || subErrorCode == 464 ? R.string.ru_yell_cancelled
								: R.string.ru_yell_auth_failed);

					}
					else {
						error = TaskError.LOAD_ERROR;
					}
				}

				// Called even with a blank id, so handleFacebookToken can report the chosen error.
				fragment.handleFacebookToken(atString, error);
			}
		}
	}

	public static final String LOGIN_MODE_KEY = LoginFragment.class.getName() + "_login_mode";

	private GraphRequest meRequest;
	private OkUserTask odnoklassnikiTask;

	private LoginMode loginMode;
	/**
	 * Gates all button clicks; onBeforeRequest and onAfterRequest flip it.
	 */
	private boolean inputEnabled = true;

	@Override
	public String getTitle() {
		return LoginMode.STARTUP == loginMode ? "Start login" : "Login";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_fragment_login;
	}

	private void trackProviderLogin(SocialNetwork network) {
		String tracker;

		// An unknown network skips tracking, but its provider screen is still opened.
		switch (network) {
		case FACEBOOK:
			tracker = "Facebook";
			break;
		case VKONTAKTE:
			tracker = "VK";
			break;
		case ODNOKLASSNIKI:
			tracker = "OK.RU";
			break;
		default:
			tracker = null;
		}

		if (tracker != null) {
			getMainActivity().getAnalytics().trackEvent("External login", tracker);
		}
		getAppSession().openProviderScreen(network);
	}

	private void loginWithCredentials(SocialNetwork network, String identity, String credential) {
		// submitRequest repeats this running check.
		if (!isRequestRunning()) {
			submitRequest(new ApiRequest(ApiMethod.USER_AUTH)
					.addIntParam("type", network.code)
					.addParam("identity", identity)
					.addParam("credential", credential));
		}
	}

	/**
	 * A non-blank id still needs the session's Facebook token, and a missing token gives
	 * LOAD_ERROR. A blank id with a null error does nothing.
	 */
	private void handleFacebookToken(String id, TaskError error) {
		if (!CommonUtils.isBlank(id)) {
			final String at = getAppSession().getProviderToken(SocialNetwork.FACEBOOK);
			if (CommonUtils.isBlank(at)) {
				onRequestError(TaskError.LOAD_ERROR);
			}
			else {
				this.loginWithCredentials(SocialNetwork.FACEBOOK, id, at);
			}
		}
		else if (error != null) {
			onRequestError(error);
		}
	}

	@Override
	protected void returnResult() {
		// STARTUP and PROFILE replace the top screen. DEFAULT or a null mode closes with a result
		// through the base class.
		if (LoginMode.STARTUP == loginMode) {
			getMainActivity().getScreenController().replaceTopFragment(new StartFragment(), true);
		}
		else if (LoginMode.PROFILE == loginMode) {
			getMainActivity().getScreenController().replaceTopFragment(new MyProfileFragment(), false);
		}
		else {
			super.returnResult();
		}
	}

	@Override
	protected void onSaveCustomState(Bundle bundle) {
		// A null mode removes the key, so a stale mode cannot be restored later.
		if (loginMode != null) {
			writeInt(bundle, LOGIN_MODE_KEY, loginMode.code);
		}
		else {
			removeEntry(bundle, LOGIN_MODE_KEY);
		}
		super.onSaveCustomState(bundle);
	}

	@Override
	protected void onRestoreCustomState(Bundle bundle, boolean replace) {
		super.onRestoreCustomState(bundle, replace);
		if (replace || loginMode == null) {
			// fromCode turns any code that matches no mode into DEFAULT.
			loginMode = LoginMode.fromCode(readInt(bundle, LOGIN_MODE_KEY, replace));
		}
	}

	@Override
	protected void onEventArrived(Tag event) {
		super.onEventArrived(event);

		if (event instanceof NewUser) {
			// A NewUser that arrives as an event goes through the same handling as a request
			// result.
			handleAuthResult((NewUser) event);
		}
	}

	@Override
	public void onAuthResult(SocialNetwork network, TaskError error) {
		onRequestError(error);
	}

	@Override
	public void onRequestSuccess(Object result) {
		// An OK user's uid is paired with the session's OK token, and a blank token gives
		// AUTH_FAILED. Any other result goes to the base handling.
		if (result instanceof OkUserTask.OkUser) {
			String at = getAppSession().getProviderToken(SocialNetwork.ODNOKLASSNIKI);
			if (CommonUtils.isBlank(at)) {
				onRequestError(TaskError.AUTH_FAILED);
			}
			else {
				this.loginWithCredentials(SocialNetwork.ODNOKLASSNIKI, ((OkUserTask.OkUser) result).uid, at);
			}
		}
		else {
			super.onRequestSuccess(result);
		}
	}

	@Override
	public boolean onUserUpdate(SocialAccount socialAccount) {
		// Returns false only for a network that none of the branches handles.
		boolean handled = true;

		if (SocialNetwork.FACEBOOK == socialAccount.network) {
			if (!CommonUtils.isBlank(socialAccount.accountName)) {
				handleFacebookToken(socialAccount.accountName, null);
			}
			else {
				// Any earlier lookup is dropped before a new Graph me request starts with the
				// current access token.
				startLoading();
				showProgress();
				cancelPendingLogin();
				meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
						new FacebookMeCallback(this));
				meRequest.executeAsync();
			}

		}
		else if (SocialNetwork.VKONTAKTE == socialAccount.network) {
			loginWithCredentials(SocialNetwork.VKONTAKTE, socialAccount.accountName,
					socialAccount.externalId);
		}
		else if (SocialNetwork.ODNOKLASSNIKI == socialAccount.network) {
			if (!CommonUtils.isBlank(socialAccount.accountName)) {
				loginWithCredentials(SocialNetwork.ODNOKLASSNIKI, socialAccount.accountName,
						socialAccount.externalId);
			}
			else {
				// If OK gave no account name, the uid is fetched by OkUserTask and comes back
				// through onRequestSuccess.
				startLoading();
				showProgress();
				cancelPendingLogin();
				odnoklassnikiTask = (OkUserTask) new OkUserTask(this).execute();
			}
		}
		else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Empty because this screen has no form fields to submit.
	 */
	@Override
	protected void onInputValid() {
	}

	@Override
	protected void onBeforeRequest() {
		inputEnabled = false;
	}

	@Override
	protected void onAfterRequest() {
		inputEnabled = true;
	}

	@Override
	protected void resetInput() {
		// do nothing
	}

	@Override
	protected String validateInput() {
		// do nothing
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewOrNull(R.id.ru_yell_login_yell_btn).setOnClickListener(this);
		findViewOrNull(R.id.ru_yell_login_fb_btn).setOnClickListener(this);
		findViewOrNull(R.id.ru_yell_login_vk_btn).setOnClickListener(this);
		findViewOrNull(R.id.ru_yell_login_okru_btn).setOnClickListener(this);
		findViewOrNull(R.id.ru_yell_skip_login_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// Clicks are ignored while a request runs, because onBeforeRequest and onAfterRequest
		// toggle this flag.
		if (inputEnabled) {

			switch (v.getId()) {
			case R.id.ru_yell_login_yell_btn:
				openRegistration(false);
				break;
			case R.id.ru_yell_login_fb_btn:
				trackProviderLogin(SocialNetwork.FACEBOOK);
				break;
			case R.id.ru_yell_login_vk_btn:
				trackProviderLogin(SocialNetwork.VKONTAKTE);
				break;
			case R.id.ru_yell_login_okru_btn:
				trackProviderLogin(SocialNetwork.ODNOKLASSNIKI);
				break;
			case R.id.ru_yell_skip_login_btn:
				// Skipping sets the same SKIP_LOGIN preference that a successful login sets, then
				// replaces the top screen with the start screen.
				PrefKey.SKIP_LOGIN.saveBoolean(getMainActivity(), true).apply();
				getMainActivity().getAnalytics().trackEvent("Skip start login", "");
				getMainActivity().getScreenController().replaceTopFragment(new StartFragment(), true);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final boolean startup = LoginMode.STARTUP == loginMode;
		final ImageButton backButton = (ImageButton) findViewOrNull(R.id.ru_yell_login_back_button);

		// In STARTUP mode the back button is invisible, so its space is kept, and disabled, and
		// only then is the skip button shown.
		backButton.setVisibility(startup ? View.INVISIBLE : View.VISIBLE);
		backButton.setEnabled(startup ? false : true);
		CommonUtils.setVisible(findViewOrNull(R.id.ru_yell_skip_login_btn), startup);
	}

	@Override
	public void onStop() {
		// Drops pending Facebook and OK lookups when the fragment stops. A late Graph callback is
		// then ignored because meRequest is null.
		cancelPendingLogin();
		super.onStop();
	}

	private void openRegistration(boolean login) {
		final EmailLoginFragment registration = EmailLoginFragment.newInstance(login);
		// This fragment is set as the target with request code 0, so the e-mail screen's result
		// returns here.
		registration.setTargetFragment(this, 0);

		getMainActivity().getScreenController().openFragment(registration);
	}

	private void cancelPendingLogin() {
		if (CommonUtils.isTaskRunning(odnoklassnikiTask)) {
			odnoklassnikiTask.cancel();
		}
		odnoklassnikiTask = null;
		meRequest = null;
	}
}
