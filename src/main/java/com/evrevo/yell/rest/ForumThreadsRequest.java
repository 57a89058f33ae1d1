/*
 * Parses a forum's thread list into a ForumThreadsResult. A response without a threads value is
 * rejected as an error before parsing. Each non-null array entry is filled through the static
 * fillFromJson, which other classes in the package can reuse for single threads.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.ForumThread;
import com.evrevo.yell.model.ForumThreadsResult;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadsRequest extends RestApiRequest<ForumThreadsResult> {

    /**
     * Forum id given by the caller, used only when the response carries no positive id of its own.
     */
    private final long tForumId;

    public ForumThreadsRequest(ContentViewPopulator<ForumThreadsResult> resolver, ViewGroup target, long forumId) {
        super(resolver, target, false);
        this.tForumId = forumId;
    }

    @Override
    protected TaskError assertResultInternal(JSONObject result) {
        // Missing or JSON-null threads becomes the generic error_responded error.
        return isNull(result, "threads") ? new TaskError(R.string.error_responded) : null;
    }

    @Override
    protected ForumThreadsResult getResultFromSource(JSONObject source) {
        ForumThreadsResult res = new ForumThreadsResult();
        // Used without a null check, so this relies on threads having passed assertResultInternal.
        JSONArray items = source.optJSONArray("threads");
        if (items.length() > 0) {
            for (int i = 0; i < items.length(); ++i) {
                // Null slots are skipped, so the list can end up shorter than the array.
                if (items.isNull(i))
                    continue;
                JSONObject json = items.optJSONObject(i);

                ForumThread t = new ForumThread();
                fillFromJson(json, t);

                res.list.add(t);
            }
        }

        long id = source.optLong("id", 0);
        // For example, a response id of 0 or no id at all falls back to the constructor's forumId.
        res.forumId = id > 0 ? id : tForumId;
        // Counts every array slot, including null ones skipped above.
        res.total = items.length();

        return res;
    }

    /**
     * Copies id, title (as name), starter and reply count. Missing fields get org.json's opt
     * defaults (0 or an empty string).
     */
    static void fillFromJson(JSONObject json, ForumThread t) {
        t.id = json.optLong("id");
        t.name = json.optString("title");
        t.starter = User.fromJson(json.optJSONObject("starter"));
        t.replyCount = json.optInt("replies");
    }
}
