/*
 * Shows a following or followers list, chosen by the API method given to the constructor, in a
 * ViewFlipper that shows child 0 when the list is empty and child 1 otherwise. setupView either
 * populates cached data or calls loadFriendList, which passes this resolver to the REST call. For
 * a signed-out user it switches the parent flipper to child 2 instead of loading. Tapping a row
 * opens that user's profile.
 */
package com.evrevo.yell.view.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

import java.util.List;

public class FriendListViewResolver extends ContentViewResolver<List<UserProfile>>
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	private final ApiMethod requestMethod;
	/**
	 * Id of the enclosing flipper, searched for by id when no user is signed in.
	 */
	private final int parentFlipperId;

	public FriendListViewResolver(ApiMethod requestMethod, int parentFlipperId) {
		super(R.id.friends_layout, R.layout.friends_view);
		this.requestMethod = requestMethod;
		this.parentFlipperId = parentFlipperId;
	}

	@Override
	public void initializeView(ViewGroup contentView) {
		YellActivity ctx = Util.app(contentView);
		initializeListView(R.id.friends_list, contentView,
				new FriendListAdapter(ctx), this, false);
		contentView.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
	}

	@Override
	public void setupView(ViewGroup contentView, Bundle state, List<UserProfile> data) {
		// Followers get the no_followers text; any other method falls back to no_feeds.
		setText(Util.app(contentView).getString(requestMethod == ApiMethod.USER_FOLLOWERS ? R.string.no_followers : R.string.no_feeds),
				contentView, R.id.common_empty_label);
		if (data == null) {
			loadFriendList((ViewFlipper) contentView);
		} else {
			populateView(data, contentView, false);
		}
	}

	@Override
	public void populateView(List<UserProfile> fList, ViewGroup contentView, boolean append) {
		// append false clears the list before filling it; the flipper is then chosen from the
		// adapter's total, so an empty response shows child 0.
		populateListView(fList, R.id.friends_list, contentView, !append);
		ListView lv = (ListView) contentView.findViewById(R.id.friends_list);
		((ViewFlipper) contentView).setDisplayedChild(lv.getAdapter().isEmpty() ? 0 : 1);
	}

	private static class FriendListAdapter extends UserRemarksAdapter<UserProfile> {

		private FriendListAdapter(YellActivity context) {
			super(context, R.layout.friend_list_item, R.id.friend_name, false);
		}

		@Override
		protected User getUserFromItem(UserProfile item) {
			// UserProfile is returned as the User the base adapter asks for.
			return item;
		}

		@Override
		protected String getTextFromItem(UserProfile item) {
			return item.name;
		}

		@Override
		protected void doLoadMore(UserProfile item, ViewGroup listView, int itemPosition) {}

		@Override
		protected void fillView(UserProfile user, View itemView) {
			Context ctx = itemView.getContext();
			// Review and checkin counts are formatted with their own prefix strings.
			setText(itemView, R.id.friend_review_count, Util.formatNumberLabel(ctx, user.reviewCount, R.string.reviews_prefix));
			setText(itemView, R.id.friend_checkin_count, Util.formatNumberLabel(ctx, user.checkinCount, R.string.checkins_prefix));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		UserProfile profile = (UserProfile) adapterView.getItemAtPosition(position);
		// The item at the position may be null, and no profile is opened then.
		if (profile != null) {
			Util.app(adapterView).loadUserProfile(profile.id);
		}
	}

	@Override
	public void onClick(View btn) {
		switch (btn.getId()) {
			case R.id.btn_empty_reload: {
				// Reload starts the same load that setupView uses when it has no data.
				ViewFlipper contentView = (ViewFlipper) getContentView(btn);
				loadFriendList(contentView);
			}
			default: break;
		}
	}

	private void loadFriendList(ViewFlipper cView) {
		ListView lv = (ListView) cView.findViewById(R.id.friends_list);
		FriendListAdapter adapter = (FriendListAdapter) lv.getAdapter();
		// The list is cleared and child 1 shown before the request, so old entries are not visible
		// while it runs.
		adapter.clear();
		cView.setDisplayedChild(1);
		boolean hasUser = Util.app(cView).U().hasUser();
		if (hasUser) {
			YellRestApi.getInstance().loadFriendList(requestMethod, this, cView);
		} else {
			// Without a user, no request is made and the feed's flipper is switched to child 2; if
			// no such parent is found, the view is left as it is.
			ViewFlipper parent = (ViewFlipper) Util.findParentById(cView, parentFlipperId);
			if (parent != null) {
				parent.setDisplayedChild(2);
			}
		}
	}
}
