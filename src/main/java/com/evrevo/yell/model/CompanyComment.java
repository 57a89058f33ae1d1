/*
 * Builds a company comment from JSON. fromJson rejects the object up front, then fillFromJson
 * copies the id, time, text, target company and author into any CompanyContent and reports whether
 * the result is usable.
 */
package com.evrevo.yell.model;

import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.User;

public class CompanyComment extends CompanyContent {

    public static CompanyComment fromJson(JSONObject json) {
        if (isIncomplete(json)) return null;

        CompanyComment comment = new CompanyComment();
        if (!fillFromJson(json, comment)) return null;

        return comment;
    }

    /**
     * Returns false when the id is below 1 or the target company can't be parsed, and in that case
     * the object may already be partly filled.
     */
    static boolean fillFromJson(JSONObject json, CompanyContent comment) {
        if (isIncomplete(json)) return false;

        comment.id = json.optLong("id");
        if (comment.id < 1) return false;

        // added is in seconds, and multiplying by 1000 gives milliseconds, e.g. 1500 becomes
        // 1500000.
        comment.timestamp = json.optLong("added") * 1000;
        comment.text = ArrayUtils.getString(json, "comment");
        if (comment.text != null) {
            comment.text = comment.text.trim();
        }

        comment.authored = true;
        comment.verified = true;
        comment.company = CompanySummary.fromJson(json.optJSONObject("target"));
        if (comment.company == null) {
            return false;
        } else {
            comment.targetId = comment.company.id;
        }

        // The author is parsed only when hasField reports false for user; otherwise the field is
        // left as it was.
        if (!hasField(json, "user")) {
            comment.author = User.parse(json.optJSONObject("user"));
        }

        return true;
    }

    private static boolean isIncomplete(JSONObject json) {
        return hasField(json, "id") || hasField(json, "target");
    }
}
