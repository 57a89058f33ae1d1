/*
 * Adapts company search results to list rows, passing the base row builder a display position
 * instead of the raw index, so ad rows get no number and a promoted first row shifts the numbering
 * down by one.
 */
package com.evrevo.common.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.model.company.CompanySummary;

public class AdCompanyListAdapter extends CompanyListAdapter<SearchParams> {
	@Override
	protected View getItemView(CompanySummary summary, int index, View convertView, ViewGroup parent) {
		boolean ad = getAdType(summary) == 1;
		int position;
		if (ad) {
			// ad items are shown without a number
			position = -1;
		}
		else if (getData().hasPromotedFirst()) {
			// The holder prints position plus one, so index 1 becomes position 0 and is shown as
			// "1. ".
			position = index - 1;
		}
		else {
			position = index;
		}

		View view = super.getItemView(summary, position, convertView, parent);
		// mark the ad item at the first position
		if (index == 0 && view != null && ad && !summary.hasReview) {
			summary.hasReview = true;
		}

		return view;
	}


}
