/*
 * Shows the signed-in user's bookmarked companies as one CompanyGroup loaded by a single
 * authenticated BOOKMARK_LIST request, with no further pages. A receiver registered in onResume
 * listens for CompanyFragment.BOOKMARK_ACTION and edits the loaded group in place: it removes a
 * company by id or inserts a sent company at the top, then refreshes the list. The receiver is
 * unregistered in onDestroyView. Login, account and logout events restart loading, and logging out
 * shows the not-logged-in state.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.adapter.CompanyListAdapter;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.FragmentBroadcastReceiver;
import com.evrevo.yell.R;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.fragment.BaseCompanyListFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.company.CompanyGroup;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.CompanyTask;
import com.evrevo.yell.remote.FlaggedTask;

import java.util.Iterator;

public class BookmarksFragment extends BaseCompanyListFragment<CompanyGroup> implements
		LoadingView {
	/**
	 * Passes -1 to the base row builder instead of the row's real position.
	 */
	private static class BookmarkListAdapter extends CompanyListAdapter<CompanyGroup> {

		@Override
		protected View getItemView(CompanySummary item, int pos, View convertView,
				ViewGroup parent) {
			return super.getItemView(item, -1, convertView, parent);
		}
	}

	private static class BookmarkIntentReceiver extends
			FragmentBroadcastReceiver<BookmarksFragment> {
		BookmarkIntentReceiver(BookmarksFragment fragment) {
			super(fragment);
		}

		// Removes the company with the sent id, or puts the sent company on top
		@Override
		protected void handleBroadcast(Intent intent, BookmarksFragment fragment) {
			// Broadcasts are ignored while a request is pending or before any group has been
			// loaded.
			if (fragment.hasPendingRequest()) {
				return;
			}

			final CompanyGroup group = fragment.getSelectedItem();
			if (group == null) {
				return;
			}

			// A missing COMPANY_ID reads as 0 and selects the add branch. For example, id 42
			// removes only the first company with id 42, because of the break.
			final long removedCompanyId = intent.getLongExtra(
					ExtraKey.COMPANY_ID.toString(), 0);

			boolean changed;
			if (removedCompanyId > 0) {
				changed = false;
				for (Iterator<CompanySummary> iterator = group.items.iterator(); iterator
						.hasNext();) {
					if (iterator.next().id == removedCompanyId) {
						iterator.remove();
						changed = true;
						break;
					}
				}
			} else {
				final CompanySummary addedCompany = (CompanySummary) intent
						.getSerializableExtra(ExtraKey.COMPANY_INFO.toString());

				// A broadcast with neither a positive id nor a company changes nothing and
				// triggers no refresh.
				changed = addedCompany != null;

				if (changed) {
					group.items.add(0, addedCompany);
				}
			}
			// The list is redrawn only when the group actually changed and the fragment is still
			// attached.
			if (changed && fragment.isAdded()) {
				fragment.refreshList();
			}
		}
	}

	private BookmarkIntentReceiver bookmarkReceiver;

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_bookmarks;
	}

	@Override
	public String getTitle() {
		return "My bookmarks";
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_company_loadable_list;
	}

	@Override
	protected BaseApiTask createRequest(ApiRequest request) {
		return createBookmarkLoader(request);
	}

	@Override
	public void onRequestSuccess(Object result) {
		// An empty group shows the no-bookmarks message instead of going to the base success
		// handling.
		if (result instanceof CompanyGroup && ((CompanyGroup) result).items
				.isEmpty()) {
			showErrorText(R.string.ru_yell_you_have_no_bookmarks);
		} else {
			super.onRequestSuccess(result);
		}
	}

	@Override
	protected void onViewReady(View root) {
		super.onViewReady(root);
		getListView().setBackgroundColor(Color.WHITE);
	}

	@Override
	protected CompanyListAdapter<CompanyGroup> createItemAdapter() {
		return new BookmarkListAdapter();
	}

	protected CompanyTask createBookmarkLoader(final ApiRequest request) {
		return new CompanyTask(this, request);
	}

	/**
	 * Left empty because the whole group arrives in one response and showData adds it as a single
	 * item.
	 */
	@Override
	protected void appendItems(Object data) {
	}

	@Override
	protected DataListAdapter createAdapter() {
		return createItemAdapter();
	}

	@Override
	protected FlaggedTask<?> startRequest(final ApiRequest request) {
		return null;
	}

	@Override
	protected void showData(final Object data) {
		addItem((CompanyGroup) data);
	}

	/**
	 * Logging in and updating the account both restart loading with the same arguments; logging
	 * out passes false as the first argument.
	 */
	@Override
	public void onLoggedIn(String loginTarget) {
		resetLoading(true, true);
	}

	@Override
	public void onAccountUpdated() {
		resetLoading(true, true);
	}

	@Override
	public void onLoggedOut() {
		resetLoading(false, true);
		if (isAdded()) {
			showNotLoggedIn();
		}
	}

	@Override
	protected ApiRequest buildInitialRequest() {
		final ApiRequest request = new ApiRequest(ApiMethod.BOOKMARK_LIST);
		// applyAuth returning false means there is no session, so the not-logged-in state is shown
		// and no request is built.
		if (!getAppSession().applyAuth(request)) {
			showNotLoggedIn();
			return null;
		}
		return request;
	}

	@Override
	public void onDestroyView() {
		// Unregistered and cleared here, so the next onResume builds a new receiver.
		if (bookmarkReceiver != null) {
			BroadcastHelper.unregisterReceiver(getMainActivity(), bookmarkReceiver);
			bookmarkReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver is created once per view and registered again on each onResume.
		if (bookmarkReceiver == null) {
			bookmarkReceiver = new BookmarkIntentReceiver(this);
		}
		BroadcastHelper.registerReceiverForAction(getMainActivity(),
				bookmarkReceiver, CompanyFragment.BOOKMARK_ACTION);
	}

	@Override
	protected int getErrorMessageId() {
		// Without a session, errors show the not-authorized message instead of the base text.
		return getAppSession().isLoggedIn() ? super.getErrorMessageId()
				: R.string.ru_yell_not_authorized;
	}

	@Override
	protected void onRetry(View button) {
		// Retry goes through refreshData and does not reuse an earlier request.
		refreshData();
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
