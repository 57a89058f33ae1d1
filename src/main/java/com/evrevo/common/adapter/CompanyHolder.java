/*
 * Binds a CompanySummary to a company row. bind delegates to bindCompany, which starts the preview
 * image load through the activity's UI controller. It then fills the name with an optional list
 * number, the rating, review count, score, distance, address, category and the ad or partner
 * badge. Distance is computed lazily from the current location and cached in the summary.
 * setCategory can be overridden, and the ad holder in CompanyListAdapter does so.
 */
package com.evrevo.common.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.company.CompanySummary;

public class CompanyHolder extends CompanyBaseHolder {
	public final TextView distanceView;
	public final ViewGroup imageContainer;
	public final TextView categoryView;
	public final TextView adInfoView;

	public CompanyHolder(View itemView) {
		super(itemView);
		distanceView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_distance);
		imageContainer = (ViewGroup) itemView.findViewById(R.id.ru_yell_company_item_image);

		categoryView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_category);
		adInfoView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_ad_info);
	}

	/**
	 * Shows the formatted distance, or clears the text when either location is unknown. A
	 * non-positive cached distance counts as not yet computed, so it is recomputed and stored back
	 * into the summary for later binds.
	 */
	private void setDistance(TextView distanceView, CompanySummary summary, LatLng currentLocation) {
		if (distanceView != null) {
			if (currentLocation != null && summary.getLatLng() != null) {
				if (summary.distance <= 0) {
					// calculate distance
					summary.distance = CommonUtils.distanceBetween(currentLocation, summary.getLatLng());
				}
				distanceView.setText(CommonUtils.formatDistance(summary.distance, distanceView.getContext()));
			}
			else {
				distanceView.setText("");
			}
		}
	}

	/**
	 * Ads with review text show that text in black on one or two lines; everything else shows the
	 * category name in grey on one line. Both branches set line counts because a recycled view may
	 * still carry the other branch's settings.
	 */
	protected void setCategory(CompanySummary summary) {
		String name;
		int color;

		if (summary.isAd && !CommonUtils.isBlank(summary.reviewText)) {
			name = summary.reviewText;
			color = Color.BLACK;
			categoryView.setLines(0);
			categoryView.setMinLines(1);
			categoryView.setMaxLines(2);
		}
		else {
			name = summary.getCategoryName();
			color = ContextCompat.getColor(categoryView.getContext(), R.color.ru_yell_text_grey);
			categoryView.setLines(1);
		}

		CommonUtils.setText(categoryView, name);
		categoryView.setTextColor(color);
	}

	public void bind(CompanySummary summary, int index, LatLng currentLocation, MainActivity activity) {
		bindCompany(summary, index, currentLocation, activity, true);
	}

	protected final void bindCompany(CompanySummary summary, int index, LatLng currentLocation, MainActivity activity, boolean loadImage) {
		if (loadImage && activity != null) {
			activity.getUiController().loadCompanyPreview(summary.getPhotoLabel(), imageContainer, 0);
		}
		// name, rating, reviews
		String name = summary.name != null ? (index >= 0 ? (index + 1) + ". " : "") + summary.name : "";
		nameView.setText(name);

		ratingBar.setRating(summary.score);

		if (reviewCountView != null) {
			CharSequence count = CommonUtils.formatCount(reviewCountView.getContext(), summary.reviewCount, R.string.ru_yell_review_prefix, true);
			reviewCountView.setText(count);
		}
		if (scoreView != null) {
			scoreView.setText(CommonUtils.decimalFormat.format(summary.score));
		}

		setDistance(distanceView, summary, currentLocation);

		if (addressView != null) {
			// Runs of whitespace, including line breaks, collapse to single spaces; a blank
			// address shows "-".
			addressView.setText(CommonUtils.isBlank(summary.address) ? "-" : summary.address.replaceAll("\\s+", " ").trim());
		}

		if (categoryView != null) {
			setCategory(summary);
		}

		if (adInfoView != null) {
			// An ad shows the advertisement label with no icon, a partner shows its icon with
			// empty text, and anything else hides the view. The drawable is reset in the no-icon
			// case so a recycled row does not keep an earlier partner icon.
			int icon = 0;
			if (summary.isAd) {
				adInfoView.setText(R.string.ru_yell_advertisement);
				CommonUtils.setVisible(adInfoView, true);
			}
			else if (summary.partnerType != null) {
				icon = summary.partnerType.resId;
			}

			if (icon != 0) {
				adInfoView.setText("");
				adInfoView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				CommonUtils.setVisible(adInfoView, true);
			}
			else {
				adInfoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				if (!summary.isAd) {
					CommonUtils.setVisible(adInfoView, false);
				}
			}
		}
	}

}
