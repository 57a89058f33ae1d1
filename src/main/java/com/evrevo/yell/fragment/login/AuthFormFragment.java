package com.evrevo.yell.fragment.login;

import com.evrevo.yell.R;
import com.evrevo.yell.fragment.FormFragment;
import com.evrevo.yell.remote.RequestListener;

/**
 * Base of the login screens: a form that listens for its own auth request.
 */
abstract class AuthFormFragment extends FormFragment implements RequestListener {

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_user_login;
	}
}
