/*
 * Posts a comment to one event synchronously. A reply without an id is rejected with the comment
 * save error; otherwise it is parsed by the event comment list parser.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

public class AddEventCommentRequest extends SyncRestApiRequest<EventComment> {
	private final long eventId;

	public AddEventCommentRequest(ContentViewPopulator<EventComment> dataPopulator, ViewGroup target, long eventId) {
		super(dataPopulator, target, R.string.wait_for_a_bit);
		this.eventId = eventId;
	}

	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		if (isNull(json, "id"))
			return new TaskError(R.string.comment_save_error);
		else
			return null;
	}
	
	@Override
	protected EventComment getResultFromSource(JSONObject source) {
		// The event id given to the constructor is passed along, so the parsed comment is tied to
		// that event.
		return EventCommentListRequest.getCommentFromJson(source, eventId);
	}
}
