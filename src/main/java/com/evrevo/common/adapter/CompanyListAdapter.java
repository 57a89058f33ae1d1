/*
 * Supplies company rows to a list from paged data. It inflates an ad or a regular layout according
 * to the item's ad flag and reuses the holder stored in the view's tag. getItemViewType and
 * getViewTypeCount report the same two types that getAdType returns, so the list only hands back a
 * convertView of the matching layout.
 */
package com.evrevo.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.PagedList;
import com.evrevo.yell.model.company.CompanySummary;

public abstract class CompanyListAdapter<D extends PagedList<CompanySummary>> extends ItemListAdapter<CompanySummary, D> {
	/**
	 * Returns 1 for ads and 0 otherwise, including for null. These values double as view type ids
	 * and must stay below getViewTypeCount.
	 */
	protected final int getAdType(CompanySummary summary) {
		return summary != null && summary.isAd ? 1 : 0;
	}

	@Override
	protected View getItemView(CompanySummary summary, int index, View convertView, ViewGroup parent) {
		Context context = parent.getContext();

		boolean isAd = getAdType(summary) == 1;
		AdCompanyHolder holder;
		if (convertView == null) {
			convertView = CommonUtils.inflateLayout(context, isAd ? R.layout.ru_yell_item_ad_company : R.layout.ru_yell_item_company);
			// One holder class serves both layouts, since its bind hides the ad text view for
			// non-ad items.
			holder = new AdCompanyHolder(convertView);
			convertView.setTag(holder);
		}
		else {
			holder = (AdCompanyHolder) convertView.getTag();
		}
		MainActivity activity = YellViewHelper.getMainActivity(parent);
		holder.bind(summary, index, activity != null ? activity.getLocation() : null, activity);
		return convertView;
	}


	@Override
	public long getItemId(int position) {
		CompanySummary summary = getItem(position);
		return summary == null ? 0 : summary.id;
	}

	@Override
	public int getItemViewType(int position) {
		return getAdType(getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private static class AdCompanyHolder extends CompanyHolder {
		private final TextView adTextView;

		AdCompanyHolder(View view) {
			super(view);
			adTextView = (TextView) view.findViewById(R.id.ru_yell_company_item_ad_text);
		}

		@Override
		protected void setCategory(CompanySummary summary) {
			CommonUtils.setText(categoryView, summary.getCategoryName());
		}

		@Override
		public void bind(CompanySummary summary, int index, LatLng currentLocation, MainActivity activity) {
			super.bind(summary, index, currentLocation, activity);
			if (summary.isAd && !CommonUtils.isBlank(summary.reviewText)) {
				CommonUtils.setText(adTextView, summary.reviewText.trim());
				CommonUtils.setVisible(adTextView, true);
			}
			else {
				CommonUtils.setVisible(adTextView, false);
			}
		}
	}

}
