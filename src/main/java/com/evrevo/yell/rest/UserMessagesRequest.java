/*
 * Turns a message-list JSON response into a UserMessageResult for the populator given at
 * construction. assertResultInternal leaves validation to RestResultListRequest.assertJson, then
 * getResultFromSource reads the count and the sender and receiver ids, and maps each list entry
 * through resolveMessageFromJson. The append flag passes unchanged to the base request.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserMessage;
import com.evrevo.yell.model.UserMessageResult;

import java.util.List;

import org.json.JSONObject;

class UserMessagesRequest extends RestApiRequest<UserMessageResult> {

    UserMessagesRequest(ContentViewPopulator<UserMessageResult> populator, ViewGroup vf, boolean append) {
        super(populator, vf, append);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        return RestResultListRequest.assertJson(json);
    }

    @Override
    protected UserMessageResult getResultFromSource(JSONObject json) {
        UserMessageResult result = new UserMessageResult();
        result.total = json.optInt("count");
        final User sender = User.fromJson(json.optJSONObject("sender"));
        final User recevier = User.fromJson(json.optJSONObject("user"));
        if (sender != null) result.senderId = sender.id;
        if (recevier != null) result.receiverId = recevier.id;
        // A count of zero or less skips list parsing, so the result keeps only its total and ids
        // even if the JSON carries entries.
        if (result.total >= 1) {
            List<UserMessage> list = RestResultListRequest.getListFromJson(json, new Callback<JSONObject, UserMessage>() {
                @Override
                public UserMessage execute(JSONObject json_i) {
                    return resolveMessageFromJson(json_i);
                }
            });
            // getListFromJson may return null, in which case the result list is left empty.
            if (list != null) result.list.addAll(list);
        }
        return result;
    }

    /**
     * Returns null unless both "id" and "user" are present and not null; text is read trimmed.
     */
    static UserMessage resolveMessageFromJson(JSONObject json) {
        UserMessage msg = null;
        if (!isNull(json, "id") && !isNull(json, "user")) {
            msg = new UserMessage();
            msg.id = json.optLong("id");
            msg.text = getTrimmed(json, "text");
            msg.added = json.optLong("added");
            msg.user = User.fromJson(json.optJSONObject("user"));
            msg.conversationId = json.optLong("conversation_id");
        }
        return msg;
    }

}
