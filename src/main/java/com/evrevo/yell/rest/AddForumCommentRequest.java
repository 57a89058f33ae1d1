/*
 * Posts a forum thread comment synchronously and rejects a reply that has no id. It reuses
 * ThreadCommentsRequest.resolveComment, so a new comment is built the same way as comments loaded
 * by that request.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.ThreadComment;

import org.json.JSONObject;

public class AddForumCommentRequest extends SyncRestApiRequest<ThreadComment> {
	public AddForumCommentRequest(ContentViewPopulator<ThreadComment> dataPopulator, ViewGroup target) {
		super(dataPopulator, target, R.string.wait_for_a_bit);
	}

	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		if (isNull(json, "id"))
			return new TaskError(R.string.comment_save_error);
		else
			return null;
	}
	
	@Override
	protected ThreadComment getResultFromSource(JSONObject source) {
		return ThreadCommentsRequest.resolveComment(source);
	}
}
