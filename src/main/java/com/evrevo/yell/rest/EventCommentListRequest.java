/*
 * Turns a comment list response for one event into EventComment objects. Each comment is stamped
 * with the event id given to the constructor rather than one read from the item.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.User;

import java.util.List;

import org.json.JSONObject;

public class EventCommentListRequest extends RestResultListRequest<EventComment> {
    private final long eventId;

    public EventCommentListRequest(ContentViewPopulator<List<EventComment>> resolver,
                                   ViewGroup targetView, long tEventId, boolean toAppend) {
        super(resolver, targetView, toAppend);
        this.eventId = tEventId;
    }

    @Override
    protected EventComment processItem(JSONObject json) {
        return getCommentFromJson(json, eventId);
    }

    /**
     * Static, so a single comment object can be parsed outside a list request. Absent keys fall
     * back to org.json defaults: 0 for id and added, an empty string for text.
     */
    static EventComment getCommentFromJson(final JSONObject json, long tEventId) {
        final EventComment cmt = new EventComment();
        cmt.id = json.optLong("id");
        cmt.added = json.optLong("added");
        cmt.text = json.optString("text");
        cmt.user = User.fromJson(json.optJSONObject("user"));
        cmt.targetId = tEventId;
        return cmt;
    }
}
