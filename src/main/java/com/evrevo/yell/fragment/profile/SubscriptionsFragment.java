/*
 * Lists the users a profile follows, loaded with USER_FOLLOWING through the UserListFragment base.
 * A receiver registered in onResume listens for FriendFragment.FRIEND_ACTION and edits the loaded
 * UserList in place. A positive USER_ID removes that user, while a User in FRIEND_INFO is inserted
 * at the top. The receiver is unregistered in onDestroyView.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Intent;

import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.User;
import com.evrevo.yell.model.user.UserList;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

import java.util.Iterator;

public class SubscriptionsFragment extends UserListFragment {
	private static class SubscriptionIntentReceiver extends
			FragmentBroadcastReceiver<SubscriptionsFragment> {
		SubscriptionIntentReceiver(SubscriptionsFragment fragment) {
			super(fragment);
		}

		// Removes the user with the sent id, or puts the sent user on top
		@Override
		protected void handleBroadcast(Intent intent, SubscriptionsFragment fragment) {
			// Broadcasts are ignored during a pending request or before any list has loaded.
			if (fragment.hasPendingRequest()) {
				return;
			}

			final UserList group = fragment.getSelectedItem();
			if (group == null) {
				return;
			}

			final long removedUserId = intent.getLongExtra(
					ExtraKey.USER_ID.toString(), 0);

			boolean changed;
			// A missing USER_ID reads as 0 and selects the add branch; a positive id removes only
			// the first match.
			if (removedUserId > 0) {
				changed = false;
				for (Iterator<User> iterator = group.items.iterator(); iterator
						.hasNext();) {
					if (iterator.next().id == removedUserId) {
						iterator.remove();
						changed = true;
						break;
					}
				}
			} else {
				final User addedUser = (User) intent
						.getSerializableExtra(FriendFragment.FRIEND_INFO);

				// A null user means there is nothing to insert, so no refresh follows.
				changed = addedUser != null;

				if (changed) {
					group.items.add(0, addedUser);
				}
			}
			if (changed && fragment.isAdded()) {
				fragment.refreshList();
			}
		}
	}

	private SubscriptionIntentReceiver subscriptionReceiver;

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_subscriptions;
	}

	@Override
	protected String getTitleNoun() {
		return "subscriptions";
	}

	@Override
	protected int getOwnEmptyRes() {
		return R.string.ru_yell_you_have_no_feeds;
	}

	@Override
	protected int getOtherEmptyRes() {
		return R.string.ru_yell_user_has_no_feeds;
	}

	@Override
	protected ApiRequest buildInitialRequest() {
		return new ApiRequest(ApiMethod.USER_FOLLOWING)
				.addLongParam("id", getUserId());
	}

	@Override
	public void onDestroyView() {
		if (subscriptionReceiver != null) {
			BroadcastHelper.unregisterReceiver(getMainActivity(),
					subscriptionReceiver);
			subscriptionReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The same receiver instance is kept until onDestroyView and registered on each resume.
		if (subscriptionReceiver == null) {
			subscriptionReceiver = new SubscriptionIntentReceiver(this);
		}
		BroadcastHelper.registerReceiverForAction(getMainActivity(),
				subscriptionReceiver, FriendFragment.FRIEND_ACTION);
	}
}
