/*
 * Uploads a review with attached photo URIs through the photo upload request base and parses the
 * reply with the shared review parser.
 */
package com.evrevo.yell.rest;

import android.net.Uri;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

public class AddReviewRequest extends PhotoUploadApiRequest<Review> {
	AddReviewRequest(ContentViewPopulator<Review> dataPopulator, ViewGroup target, Uri[] files) {
		super(dataPopulator, target, files, R.string.saving_add_review, R.string.review_request_error);
	}
	
	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		TaskError error = null;
		
		// Both object and id must be present; if either is missing, the add-review error is
		// returned.
		if (isNull(json, "object") || isNull(json, "id"))
			error = new TaskError(R.string.error_add_review);
		
		return error;
	}
	
	@Override
	public Review getResultFromSource(JSONObject json) {
		return ReviewListRequest.getReviewFromJson(json, true);
	}
}
