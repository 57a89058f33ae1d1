/*
 * Turns one reply into a ForumThread. The reply gets the shared list-reply check,
 * ForumThreadsRequest.fillFromJson fills the thread's fields, and resolveComment turns each list
 * entry into a ThreadComment.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.ForumThread;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.ThreadComment;
import com.evrevo.yell.model.User;

import org.json.JSONObject;

/**
 * Loads a forum thread with a page of its comments: the thread's own fields plus "count" and
 * "list".
 */
public class ThreadCommentsRequest extends RestApiRequest<ForumThread> {

    public ThreadCommentsRequest(ContentViewPopulator<ForumThread> populator, ViewGroup target, boolean append) {
        super(populator, target, append);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        // Uses the same check as list replies, since this reply also carries count and list.
        return RestResultListRequest.assertJson(json);
    }

    @Override
    protected ForumThread getResultFromSource(JSONObject source) {
        final ForumThread t = new ForumThread();
        ForumThreadsRequest.fillFromJson(source, t);
        t.messages = RestResultListRequest.getListFromJson(source, new Callback<JSONObject, ThreadComment>() {
            @Override
            public ThreadComment execute(JSONObject json) {
                return resolveComment(json);
            }
        });
        return t;
    }

    /**
     * A comment of a thread; targetId is the thread's id.
     */
    static ThreadComment resolveComment(JSONObject json) {
        // A missing id, added or thread_id reads as 0, since optLong defaults to 0.
        final ThreadComment c = new ThreadComment(json.optLong("id"));
        c.text = getTrimmed(json, "text");
        c.added = json.optLong("added");
        // optJSONObject gives null for a missing or non-object user, and User.fromJson then
        // receives null.
        c.user = User.fromJson(json.optJSONObject("user"));
        c.targetId = json.optLong("thread_id");
        return c;
    }
}
