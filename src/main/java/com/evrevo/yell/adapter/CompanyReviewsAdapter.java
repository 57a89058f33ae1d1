/*
 * Lists a Company's reviews by overriding the count, item and view hooks of WeakDataListAdapter,
 * each of which reads the company's reviews list by position. Every row comes from one layout, and
 * its holder is given the listener passed to the constructor.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.common.adapter.WeakDataListAdapter;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.company.Company;

public class CompanyReviewsAdapter extends WeakDataListAdapter<Review, Company> {

    public CompanyReviewsAdapter(ReviewHolder.ReviewActions listener) {
        super(listener);
    }

    @Override
    protected Review getItemFor(Company data, int position) {
        return data.reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        Review review = getItem(position);
        // A missing item yields id 0 instead of failing.
        return review == null ? 0 : review.id;
    }

    @Override
    protected int countItems(Company data) {
        return data.reviews.size();
    }

    @Override
    protected View getItemView(Review review, int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();

        // Inflates only when no recycled view is offered; the holder kept in the tag lets a
        // recycled row be rebound to the new review.
        if (convertView == null) {
            convertView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_review, parent);
            convertView.setTag(new CompanyItemViewHolder(convertView, getListener()));
        }

        ((CompanyItemViewHolder)convertView.getTag()).bindButtons(review);

        return convertView;
    }
}
