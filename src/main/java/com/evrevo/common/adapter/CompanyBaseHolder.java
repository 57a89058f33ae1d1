/*
 * Base view holder for a company row; it looks up the name, address, rating, score and
 * review-count views once in the constructor, so subclasses can bind data without repeated view
 * lookups.
 */
package com.evrevo.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrevo.yell.R;

public abstract class CompanyBaseHolder extends RecyclerView.ViewHolder {
	public final TextView nameView;
	public final TextView addressView;
	public final RatingBar ratingBar;
	public final TextView scoreView;
	public final TextView reviewCountView;

	protected CompanyBaseHolder(View itemView) {
		super(itemView);
		// bindCompany null-checks scoreView, reviewCountView and addressView but uses nameView and
		// ratingBar directly, so every layout must contain those two ids.
		nameView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_name);
		ratingBar = (RatingBar) itemView.findViewById(R.id.ru_yell_company_item_stars);

		scoreView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_score);
		reviewCountView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_review_count);

		addressView = (TextView) itemView.findViewById(R.id.ru_yell_company_item_address);

	}


}
