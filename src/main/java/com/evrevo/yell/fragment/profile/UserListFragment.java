/*
 * Abstract base for single-page user lists. The subclass's initial request is run through
 * UserListRequest, and the resulting UserList is shown with one row per User: name, review count
 * and avatar. Tapping a row opens that user's profile. hasMorePages is false and buildRequest
 * returns null, so nothing beyond the first response is loaded.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.user.User;
import com.evrevo.yell.model.user.UserList;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.UserListRequest;

public abstract class UserListFragment extends AbstractProfileLoadFragment<UserList, User>
		implements AdapterView.OnItemClickListener {
	/**
	 * Caches the row's child views so recycled rows skip the lookups.
	 */
	private static class UserViewHolder {

		private final ViewGroup imageContainer;
		private final TextView nameView;
		private final TextView reviewCountView;

		UserViewHolder(final View root) {
			imageContainer = (ViewGroup) root
					.findViewById(R.id.ru_yell_item_user_avatar);

			nameView = (TextView) root.findViewById(R.id.ru_yell_item_user_name);
			reviewCountView = (TextView) root
					.findViewById(R.id.ru_yell_item_user_reviews);
		}
	}

	private static class UserListAdapter extends DataListAdapter<User, UserList> {

		@Override
		protected int countItems(UserList result) {
			return result.items.size();
		}

		@Override
		protected View getItemView(User item, int pos, View convertView,
				ViewGroup parent) {
			final Context context = parent.getContext();
			// A new row is inflated only when there is no view to recycle; the holder rides in its
			// tag.
			if (convertView == null) {
				convertView = CommonUtils.inflateLayoutInto(context,
						R.layout.ru_yell_item_user, parent);
				convertView.setTag(new UserViewHolder(convertView));
			}

			final UserViewHolder holder = (UserViewHolder) convertView
					.getTag();

			CommonUtils.setText(holder.nameView, item.name);
			CommonUtils.setText(
					holder.reviewCountView,
					CommonUtils.formatCount(context, item.reviewsCount,
							R.string.ru_yell_review_prefix, true));

			// If no MainActivity can be found from the parent, the avatar is not loaded.
			final MainActivity mainActivity = YellViewHelper.getMainActivity(parent);
			if (mainActivity != null) {
				mainActivity.getUiController().loadPreview(item.getAvatarUrl(), holder.imageContainer, 0);
			}

			return convertView;
		}

		@Override
		protected User getItemFor(UserList result, int position) {
			return result.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			final User user = getItem(position);
			// Returns 0 when there is no user at that position.
			return user != null ? user.id : 0;
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_avatar_loadable_list;
	}

	@Override
	protected BaseApiTask<?, UserList> createRequest(ApiRequest request) {
		return new UserListRequest(this, request);
	}

	@Override
	protected DataListAdapter<User, UserList> createAdapter() {
		return new UserListAdapter();
	}

	@Override
	protected void appendItems(Object newData) {
	}

	@Override
	protected FlaggedTask<?> startRequest(ApiRequest request) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows that hold a User open a profile; any other row is ignored.
		final Object adapter = parent.getAdapter().getItem(position);
		if (adapter instanceof User) {
			final User user = (User) adapter;
			getMainActivity().getUiController().showProfile(user.id);
		}
	}

	@Override
	protected boolean hasMorePages() {
		return false;
	}

	@Override
	protected ApiRequest buildRequest() {
		return null; //See hasMorePages()
	}
}
