/*
 * Maps review JSON into Review objects. The short form, used for list entries, fills id,
 * timestamps, score, text, votes, user and target id. The extended form also adds photos, the
 * published flag, a link and the target's name, type, photo and first category. Entries without
 * the required fields become null and are dropped by the list parser.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewListRequest extends RestResultListRequest<Review> {

    ReviewListRequest(ContentViewPopulator<List<Review>> populator, ViewGroup target, boolean toAppend) {
        super(populator, target, toAppend);
    }

    @Override
    protected Review processItem(JSONObject obj) {
        return getReviewFromJson(obj, false);
    }

    public static Review getReviewFromJson(JSONObject obj, boolean extended) {
        // Entries without id, text or user, or with an id below 1, yield null.
        if (isNull(obj, "id") || isNull(obj, "text")
                || isNull(obj, "user") || obj.optLong("id") < 1) {
            return null;
        }
        //id and text are important - otherwise skip item
        Review retr = new Review();
        fillReviewWithJson(retr, obj, extended);

        return retr;
    }

    static void fillReviewWithJson(Review retr, JSONObject obj, boolean extended) {
        retr.id = obj.optLong("id");
        // Absent numeric fields read as 0 through optLong and optInt.
        retr.added = obj.optLong("added");
        retr.score = obj.optInt("score");
        if (!isNull(obj, "topic")) {
            retr.topic = obj.optString("topic");
        }
        retr.text = obj.optString("text");
        retr.yes = obj.optInt("useful_count");
        retr.no = obj.optInt("useless_count");

        // The author is built from the nested "user" object, which the check above requires.
        retr.user = User.fromJson(obj.optJSONObject("user"));
        if (!isNull(obj, "object")) {
            JSONObject dataObj = obj.optJSONObject("object");
            fillTargetData(retr, dataObj, extended);
        }
        if (extended) {
            if (!isNull(obj, "photos")) {
                JSONObject phs = obj.optJSONObject("photos");
                // Photos are read only when count is positive and a list is present; non-object
                // entries are skipped, and a missing photo or preview becomes "".
                if (!isNull(phs, "count") && phs.optInt("count") > 0 && !isNull(phs, "list")) {
                    retr.photos = new ArrayList<Photo>();
                    JSONArray l = phs.optJSONArray("list");
                    for (int i = 0; i < l.length(); i++) {
                        JSONObject cPhoto = l.optJSONObject(i);
                        if (cPhoto != null) {
                            Photo p = new Photo();
                            p.image = cPhoto.optString("photo", "");
                            p.preview = cPhoto.optString("preview", "");
                            retr.photos.add(p);
                        }
                    }
                }
            }
            // Published is true only when the field is present and is boolean true.
            retr.publishedOnAdd = !isNull(obj, "published") && obj.optBoolean("published", false);
            retr.link = isNull(obj, "link") ? null : obj.optString("link", null);
        }
    }

    static void fillTargetData(Review retr, JSONObject dataObj, boolean ext) {
        if (!isNull(dataObj, "id")) {
            // The target id is filled in both forms; the remaining target fields need the extended
            // form.
            retr.targetId = dataObj.optLong("id");
        }
        if (ext) {
            if (!isNull(dataObj, "name")) {
                // The name object goes through getTranslation, so "ru" wins over "en".
                retr.targetName = getTranslation(dataObj.optJSONObject("name"));
            }
            if (!isNull(dataObj, "type")) {
                JSONObject typV = dataObj.optJSONObject("type");
                retr.about = typV.optString("about");
            }
            if (!dataObj.isNull("lastPhoto")) {
                JSONObject photo = dataObj.optJSONObject("lastPhoto");
                if (!photo.isNull("photo")) {
                    retr.targetPhoto = photo.optString("photo");
                }
            }
            if (!isNull(dataObj, "category_ids")) {
                JSONArray cids = dataObj.optJSONArray("category_ids");
                if (cids.length() > 0) {
                    // Only the first category id is kept.
                    retr.targetCategoryId = cids.optLong(0);
                }
            }
        }
    }
}
