/*
 * Sends a user message synchronously, rejecting replies that lack id or user, and builds the
 * result with the shared message parser.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.UserMessage;

import org.json.JSONObject;

public class AddMessageRequest extends SyncRestApiRequest<UserMessage> {
	public AddMessageRequest(ContentViewPopulator<UserMessage> dataPopulator, ViewGroup target) {
		super(dataPopulator, target, R.string.wait_for_a_bit);
	}

	@Override
	protected TaskError assertResultInternal(JSONObject json) {
		if (isNull(json, "id") || isNull(json, "user"))
			return new TaskError(R.string.message_save_error);
		else
			return null;
	}
	
	@Override
	protected UserMessage getResultFromSource(JSONObject source) {
		UserMessage message = UserMessagesRequest.resolveMessageFromJson(source);
		
		// The shared parser may return null, so the opener flag is set only on a real message;
		// new_conversation defaults to false when absent.
		if (message != null)
			message.isOpener = source.optBoolean("new_conversation");
		
		return message;
	}
}
