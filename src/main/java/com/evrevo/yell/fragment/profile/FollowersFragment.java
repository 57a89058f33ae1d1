/*
 * Lists the followers of the profile's user using the UserListFragment base. It supplies only
 * titles, empty-state texts and a USER_FOLLOWERS request.
 */
package com.evrevo.yell.fragment.profile;

import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class FollowersFragment extends UserListFragment {

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_followers;
	}

	@Override
	protected String getTitleNoun() {
		return "followers";
	}

	@Override
	protected int getOwnEmptyRes() {
		return R.string.ru_yell_you_have_no_followers;
	}

	@Override
	protected int getOtherEmptyRes() {
		return R.string.ru_yell_user_has_no_followers;
	}

	@Override
	protected ApiRequest buildInitialRequest() {
		// The request carries the profile's user id and no auth.
		return new ApiRequest(ApiMethod.USER_FOLLOWERS)
				.addLongParam("id", getUserId());
	}
}
