/*
 * Adapts company reviews to list rows and fetches further pages on demand. Each row shows the user
 * name, the date, an optional topic and the score. doLoadMore issues a REVIEW_SEARCH call with
 * type_id 1, the last review's targetId and the skip count, and ReviewListPopulator fills the
 * given view with the results.
 */
package com.evrevo.yell.view.company;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.User;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ReviewListPopulator;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

public class CompanyReviewListAdapter extends UserRemarksAdapter<Review> {
	
	public CompanyReviewListAdapter(YellActivity context) {
		super(context, R.layout.review_list_item, R.id.review_text);
	}

	@Override
	protected void doLoadMore(Review last, ViewGroup next, int skip) {
		final ApiCall call = new ApiCall(ApiMethod.REVIEW_SEARCH);
		call.addParam("type_id", "1");
		call.addParam("object_id", "" + last.targetId);
		call.addParam("skip", "" + skip);
		YellRestApi.getInstance().loadReviews(call, new ReviewListPopulator(), next, true);
	}

	@Override
	protected User getUserFromItem(Review item) {
		return item.user;
	}

	@Override
	protected String getTextFromItem(Review item) {
		return item.text;
	}

	@Override
	protected void fillView(Review a, View view) {
		fillView(view, a);
	}
	
	/**
	 * Public and static, so any view with these ids can be filled the same way. The topic view is
	 * hidden when the topic is null or empty, and the date uses the dd.MM.yyyy pattern.
	 */
	public static void fillView(View view, Review r){
		setText(view, R.id.user_name, r.user.name);
		setText(view, R.id.review_date, DateFormat.format("dd.MM.yyyy", r.added));
		setText(view, R.id.review_topic, r.topic);
		view.findViewById(R.id.review_topic).setVisibility(r.topic == null || r.topic.length() <= 0 ? View.GONE : View.VISIBLE);
		final RatingBar rScore = (RatingBar) view.findViewById(R.id.review_score);
		rScore.setRating(r.score);
	}
}
