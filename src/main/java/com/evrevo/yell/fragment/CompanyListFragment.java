/*
 * Shows a paged company list for the selected SearchParams, with a status line in the list footer
 * that appears once paging stops. buildRequest asks for the next slice, skipping the companies
 * already counted. appendItems merges each returned page into the selected params. hasMorePages
 * decides, against a 40-item cap, whether another page is wanted and hides the status line while
 * it is. createBaseRequest gives subclasses a location-based request of 20 items, or null after
 * showing an error when no location could be added.
 */
package com.evrevo.yell.fragment;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.AdCompanyListAdapter;
import com.evrevo.common.adapter.CompanyListAdapter;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.PushHelper;
import com.evrevo.yell.remote.SearchTask;
import com.evrevo.yell.remote.ApiRequest;

abstract class CompanyListFragment extends BaseCompanyListFragment<SearchParams> {
	private TextView statusLabel;
	
	@Override
	protected CompanyListAdapter<SearchParams> createItemAdapter() {
		return new AdCompanyListAdapter();
	}
	
	@Override
	protected void onViewReady(View view) {
		super.onViewReady(view);
		ViewGroup footer = getFooter();
		footer.setBackgroundColor(Color.WHITE);
		// The status line is inflated into the footer and kept hidden; only updateStatusLabel
		// makes it visible, and only on the last page.
		statusLabel = (TextView) CommonUtils.inflateLayoutInto(view.getContext(), R.layout.ru_yell_item_text_centered, footer);
		footer.addView(statusLabel);
		statusLabel.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected BaseApiTask createRequest(ApiRequest request) {
		// The first page is built with SearchTask's flag set to false; later pages from
		// startRequest pass true.
		return createFirstPageTask(request);
	}
	
	protected String getSearchHint(SearchParams searchParams) {
		// Used when more companies exist than were loaded, with the loaded count and the reported
		// total as format arguments.
		return getString(R.string.ru_yell_use_search_format, searchParams.getCompanyCount(), searchParams.count);
	}
	
	protected SearchTask createFirstPageTask(ApiRequest request) {
		return new SearchTask(this, request, false);
	}
	
	@Override
	protected DataListAdapter createAdapter() {
		return createItemAdapter();
	}
	
	@Override
	protected FlaggedTask<?> startRequest(ApiRequest request) {
		return new SearchTask(this, request, true);
	}
	
	@Override
	public void onRequestSuccess(Object result) {
		super.onRequestSuccess(result);
		updateStatusLabel();
	}
	
	/**
	 * The null check covers calls made before onViewReady has created the label.
	 */
	private void updateStatusLabel() {
		if (statusLabel != null) {
			// hasMorePages also hides the label when it returns true, so a label shown for a
			// finished list is hidden again when paging resumes.
			if (!hasMorePages()) {
				CommonUtils.setText(statusLabel, buildStatusText(getSelectedItem()));
				statusLabel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private String buildStatusText(SearchParams searchParams) {
		String status;
		int companyCount = searchParams.getCompanyCount();
		// Three cases: with count 100 and 40 companies the search hint is shown, with count 40 and
		// 40 companies the total is shown, and with 0 companies the no-result text is shown.
		if (companyCount == 0) {
			status = getString(R.string.ru_yell_no_result);
		} else if (searchParams.count > companyCount) {
			status = getSearchHint(searchParams);
		} else {
			String suffix = CommonUtils.getCompanySuffix(getResources(), companyCount);
			status = getString(R.string.ru_yell_total_companies_format, companyCount, suffix);
		}
		return status;
	}
	
	@Override
	protected void appendItems(Object result) {
		SearchParams searchParams = getSelectedItem();
		if ((searchParams != null) && (result instanceof SearchParams)) {
			SearchParams page = (SearchParams) result;
			// An empty page lowers count to the number already held, so the later comparisons in
			// buildStatusText and hasMorePages use that figure instead of the reported total.
			if (page.items.isEmpty()) {
				// Reset total count
				searchParams.count = searchParams.getCompanyCount();
			} else {
				searchParams.items.addAll(page.items);
			}
		}
		updateStatusLabel();
	}
	
	@Override
	protected boolean hasMorePages() {
		SearchParams searchParams = getSelectedItem();
		// Paging ends at 40 items even when count is higher; with count 100 and 40 items held the
		// result is false.
		boolean result = ((searchParams != null)
			&& (searchParams.items.size() < Math.min(searchParams.count, 40)));
		if (result) {
			statusLabel.setVisibility(View.INVISIBLE);
		}
		return result;
	}
	
	@Override
	protected ApiRequest buildRequest() {
		SearchParams searchParams = getSelectedItem();
		ApiRequest request;
		if (searchParams == null) {
			request = null;
		} else {
			request = buildInitialRequest();
			// The initial request's parameters are replaced by the search's own query parameters
			// before paging values are added.
			request.getParams().clear();
			request.getParams().putAll(searchParams.toQueryParams());
			int skip = searchParams.getCompanyCount();
			// max asks only for what remains under the cap and is at least 1: with count 100 and
			// 15 companies, skip is 15 and max is min(100, 40) - 15 = 25.
			request = request.addIntParam("skip", skip)
				.addIntParam("max", Math.max(1, Math.min(searchParams.count, 40) - skip));
		}
		return request;
	}
	
	protected final ApiRequest createBaseRequest() {
		ApiRequest request = new ApiRequest(ApiMethod.COMPANY_AROUND);
		MainActivity activity = getMainActivity();
		PushHelper.addLocation(request, activity, false);
		ApiRequest result;
		// An empty parameter map after addLocation means no location was available, so no request
		// is made.
		if (request.getParams().isEmpty()) {
			showErrorText(R.string.ru_yell_no_location);
			result = null;
		} else {
			// The search radius is added only when the request carries a location or edition.
			if (request.hasLocationOrEdition(true)) {
				request.addIntParam("distance", getMainActivity().getLocationRadius());
			}
			result = request.addIntParam("max", 20);
		}
		return result;
	}
}
