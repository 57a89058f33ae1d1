/*
 * Binds a review comment into a remark row. Shared binding comes from RemarkHolder; this holder
 * then shows a moderation label for unverified comments and tags the avatar and name views. Clicks
 * on those two views go to updateTagState for official comments and to openProfileFromTag
 * otherwise.
 */
package com.evrevo.common.adapter;

import android.view.View;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.Review;

public class ModeratedRemarkHolder extends RemarkHolder<Review.ReviewComment> {
	private boolean showAuthor;
	private final TextView moderatedLabel;

	public ModeratedRemarkHolder(View itemView) {
		super(itemView, R.id.ru_yell_remark_subtitle, true);
		moderatedLabel = (TextView) itemView.findViewById(R.id.ru_yell_comment_moderated_label);
	}

	@Override
	protected String getImageUrl(Review.ReviewComment entity) {
		return entity == null || entity.author == null ? null : entity.author.getAvatarUrl();
	}

	public void bindRemark(Review.ReviewComment comment, Review review) {
		Long tag = null;
		bind(comment, 0);

		CommonUtils.setVisible(moderatedLabel, !comment.verified);
		// official comments are tagged with the review's company
		showAuthor = comment.official;
		final String name;
		if (comment.author != null) {
			name = comment.author.name;
			tag = comment.author.id;
		}
		else {
			name = null;
		}

		CommonUtils.setText(nameView, name);
		// The author id tag is set even when it is null, so a recycled row loses the previous
		// author's id; for official comments with a known company, the company replaces it as the
		// tag.
		imageView.setTag(tag);
		nameView.setTag(tag);

		if (showAuthor && review != null && review.company != null) {
			imageView.setTag(review.company);
			nameView.setTag(review.company);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != imageView && v != nameView) return;
		// Official comments go to updateTagState and all others to openProfileFromTag.
		if (showAuthor) {
			YellViewHelper.updateTagState(v);
		}
		else {
			YellViewHelper.openProfileFromTag(v);
		}
	}
}
