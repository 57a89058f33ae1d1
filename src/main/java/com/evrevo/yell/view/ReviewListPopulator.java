/*
 * Fills a review ListView, which may be wrapped with headers, with a page of reviews. The total
 * comes from the count on the list's tag, and a blank review for the same target serves as the
 * extra row.
 */
package com.evrevo.yell.view;

import android.view.ViewGroup;
import android.widget.ListView;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.ListResult;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.view.company.CompanyReviewListAdapter;

import java.util.List;

public class ReviewListPopulator extends ContentViewPopulator<List<Review>> {
    public ReviewListPopulator() {
        super(R.id.reviews_layout);
    }

    @Override
    public void populateView(List<Review> result, ViewGroup view, boolean append) {
        ListView listView = (ListView) view;
        CompanyReviewListAdapter adapter = (CompanyReviewListAdapter) getHeaderWrappedAdapter(listView);
        // The total comes from the list's tag, and a null page becomes an empty list rather than
        // an error.
        ListResult<Review> listResult= new ReviewListResult(Util.getCountFromTag(listView), result);
        // A null or empty page gets no placeholder; otherwise the placeholder copies the first
        // review's target id.
        populateListResult(listResult, adapter, result == null || result.isEmpty() ?
                null : Review.empty(getTargetId(result.get(0))), !append);
    }

    /**
     * Subclasses can override this to key the placeholder on a different target.
     */
    protected long getTargetId(Review review) {
        return review.targetId;
    }

    private static class ReviewListResult extends ListResult<Review> {
        private ReviewListResult(int total, List<Review> result) {
            this.total = total;
            if (result != null) {
                list.addAll(result);
            }
        }
    }
}
