/*
 * Abstract base for a user's profile screen, holding one UserProfile whose details field is a
 * paged FeedList. onViewReady adds a ProfileHolder header to the list. showData binds the user to
 * that header and stores the profile as the single item. buildRequest asks USER_FEED for the next
 * page, and appendItems merges each page into details. Subclasses supply the header action button
 * and resumeAfterLogin, which onEventArrived calls after login.
 */
package com.evrevo.yell.fragment.profile;

import android.view.View;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ProfileHolder;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.adapter.PhotoAdapter;
import com.evrevo.yell.adapter.UserPhotoListAdapter;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.model.FeedList;
import com.evrevo.yell.model.FeedItem;
import com.evrevo.yell.model.Message;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.ModelDataTask;
import com.evrevo.yell.remote.UserInfoRequest;

public abstract class ProfileFeedFragment extends ProfileListFragment<UserProfile, FeedItem> implements
		ProfileHolder.ProfileActionListener, PhotoAdapter.PhotoCallback,
		ReviewProvider, LoadingView {
	private ProfileHolder headerAdapter;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	ProfileFeedFragment() {
	}

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_loading;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_loadable_list;
	}

	protected abstract void resumeAfterLogin();

	@Override
	protected String getTitleNoun() {
		return "profile";
	}

	protected abstract int getActionButtonRes();

	/**
	 * A no-op until onViewReady has created the header.
	 */
	protected final void updateActionButton() {
		if (headerAdapter != null) {
			headerAdapter.setActionButtonResource(getActionButtonRes());
		}
	}

	@Override
	public Review getReview(final long reviewId) {
		final UserProfile selectedItem = getSelectedItem();
		// Returns null when no profile or no feed has been loaded yet.
		return selectedItem != null && selectedItem.details != null ? selectedItem.details
				.findReview(reviewId) : null;
	}

	@Override
	protected BaseApiTask createRequest(com.evrevo.yell.remote.ApiRequest request) {
		return createFeedLoader(request);
	}

	@Override
	protected void onEventArrived(Tag tag) {
		super.onEventArrived(tag);
		// For tags passing isSponsored, every request code except
		// RequestCodes.getFourthRequestCode() resumes the action that waited for the login.
		if (isSponsored(tag)) {
			final int reqCode = ((Message) tag).what;
			if (RequestCodes.getFourthRequestCode() != reqCode) {
				resumeAfterLogin();
			}
		}
	}

	@Override
	protected void appendItems(final Object newData) {
		// The first page becomes details and later pages are appended to it; a page that arrives
		// with no profile loaded is dropped.
		final FeedList feedList = (FeedList) newData;
		final UserProfile selectedItem = getSelectedItem();
		if (selectedItem != null) {
			if (selectedItem.details == null) {
				selectedItem.details = feedList;
			} else {
				selectedItem.details.append(feedList);
			}
		}
	}

	protected final void showUser(final UserProfile user) {
		if (isAdded() && headerAdapter != null) {
			headerAdapter.bind(user, getActionButtonRes());
		}
	}

	@Override
	protected void onViewReady(final View root) {
		super.onViewReady(root);

		// The header is inflated here and added to the list; until then showUser,
		// updateActionButton and setHeaderBusy do nothing.
		final View header = CommonUtils.inflateLayout(getActivity(),
				R.layout.ru_yell_profile_header);
		headerAdapter = new ProfileHolder(header, this);
		getListView().addHeaderView(header);
	}

	protected UserInfoRequest createFeedLoader(final ApiRequest request) {
		return new UserInfoRequest(this, request);
	}

	@Override
	public void refresh() {
		final UserProfile selectedItem = getSelectedItem();
		if (selectedItem != null && selectedItem.details != null) {
			selectedItem.details = null;
			refreshList();
			startLoading();
		}
	}

	private void startLoading() {
		// reload() starts loading again and scheduleLoadCheck follows it.
		reload();
		scheduleLoadCheck();
	}

	protected void reload(boolean clearAdapter) {
		resetLoading(clearAdapter, true);
	}

	protected final void setHeaderBusy(boolean busy) {
		if (headerAdapter != null) {
			headerAdapter.setActionAnimated(busy);
		}
	}

	@Override
	public final void onAccountUpdated() {
		reload(true);
	}

	@Override
	protected boolean hasMorePages() {
		// True while a profile exists and either no feed has loaded yet or the feed reports more.
		// With no profile the result is false.
		final UserProfile selectedItem = getSelectedItem();
		return selectedItem != null
				&& (selectedItem.details == null || selectedItem.details
						.hasMore());
	}

	@Override
	protected long getReviewerId(Review review) {
		// On a profile, the reviewer is the profile's user.
		return getUserId();
	}

	@Override
	protected DataListAdapter<FeedItem, UserProfile> createAdapter() {
		return new UserPhotoListAdapter(this);
	}

	@Override
	protected FlaggedTask<?> startRequest(final ApiRequest request) {
		// Builds the profile's own load task with true as its third argument.
		return new ModelDataTask(this, request, true);
	}

	@Override
	protected void showData(Object data) {
		// The header is bound before the profile is added as the item, and the action button is
		// refreshed afterwards.
		final UserProfile user = (UserProfile) data;
		showUser(user);
		addItem(user);
		updateActionButton();
	}

	@Override
	public final void onLoggedIn(String loginTarget) {
		// A login aimed at one of this fragment's tags does not reload here; any other login
		// reloads with a cleared adapter.
		if (!hasTag(loginTarget)) {
			reload(true);
		}
	}

	@Override
	protected boolean isListEmpty() {
		// Emptiness depends only on whether a profile is loaded, not on how many feed items it
		// has.
		return getSelectedItem() == null;
	}

	@Override
	protected com.evrevo.yell.remote.ApiRequest buildRequest() {
		UserProfile user = getSelectedItem();
		// Without a loaded profile no feed request is made.
		if (user == null) {
			return null;
		}

		final ApiRequest request = new ApiRequest(ApiMethod.USER_FEED).addLongParam(
				"id", user.id);

		// The first page is sent without till; later pages pass details.since as till, so each
		// request continues where the last one ended.
		if (user.details != null) {
			request.addLongParam("till", user.details.since);
		}

		// The result of applyAuth is not checked, so the request is returned whether or not auth
		// was applied.
		getAppSession().applyAuth(request);
		return request;
	}

	@Override
	protected String getReviewerName(Review review) {
		UserProfile user = getSelectedItem();
		// Uses the profile's name when one is loaded, else the base name.
		return user != null ? user.name : super.getReviewerName(review);
	}
}
