/*
 * Review parsed from a save response that also keeps the whole response as a JSON string.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.R;
import com.evrevo.yell.contract.JsonSource;
import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class ReviewDraft extends Review implements JsonSource {

    private final String json;

    private ReviewDraft(JSONObject json) {
        this.json = json.toString();
    }

    public static TaskError validateReview(JSONObject json) {
        // Returns an error when hasField reports either target or id, and null otherwise.
        return hasField(json, "target") || hasField(json, "id") ? new TaskError(R.string.ru_yell_error_saving_review) : null;
    }

    public static ReviewDraft fromJson(JSONObject json, boolean saving) {
        if (!isValid(json, true)) return null;

        ReviewDraft review = new ReviewDraft(json);
        fillFrom(review, json, true);
        // Applied after fillFrom, so these values override whatever the JSON held: pinned and
        // verified are true, there is no link, and it is not shareable.
        if (saving) {
            review.pinned = true;
            review.verified = true;
            review.link = null;
            review.shareable = false;
        }

        return review;
    }

    @Override
    public String getJson() {
        return this.json;
    }
}
