/*
 * Story parsed from JSON, with a title, preview and full text, an author, a cover image and
 * optionally its reviews. Reviews are built with Review's validity check and filler.
 * getDisplayName picks an image URL for the story.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.user.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class Story extends UserContent {
    public String title;
    public String previewText;
    public int reviewCount;

    public Photo image;

    public final ArrayList<Review> reviews = new ArrayList<Review>();

    public static Story fromJson(JSONObject json, boolean parseReviews) {
        final Story result = new Story();

        result.id = json.optLong("id");
        // added is in seconds and is scaled to milliseconds.
        result.timestamp = json.optLong("added") * 1000;

        result.title = ArrayUtils.getString(json, "title");
        result.previewText = ArrayUtils.getString(json, "preview_text");
        result.text = ArrayUtils.getString(json, "detail_text");
        result.authored = true;
        result.reviewCount = json.optInt("review_count");

        // user and image are read only when hasField does not report them missing.
        if (!hasField(json, "user")) {
            result.author = User.parse(json.optJSONObject("user"));
        }

        if (!hasField(json, "image")) {
            result.image = Photo.fromJson(json.optJSONObject("image"));
        }

        if (parseReviews) {
            ArrayUtils.fillList(result.reviews, json, "reviews", new Converter<JSONObject, Review>() {
                @Override
                public Review apply(JSONObject input) {
                    Review review = null;
                    // No author is required here, and invalid entries give null from the
                    // converter.
                    if (Review.isValid(input, false)) {
                        review = new Review();
                        review.markReady();
                        review.authored = true;
                        Review.fillFrom(review, input, false);
                        // Without a user object, the reviewer id falls back to the user_id field.
                        if (review.author == null) {
                            review.reviewerId = input.optLong("user_id");
                        }
                    }

                    return review;
                }
            });

            // The reported count is replaced by the size of the filled reviews list, so it matches
            // what is held.
            result.reviewCount = result.reviews.size();
        }

        return result;
    }

    /**
     * Returns an image URL in this order: the cover's full photo, then its preview, then the
     * author's big avatar, then the small one. It returns null when none of these applies.
     */
    public String getDisplayName() {
        String result = null;
        if (this.image != null) {
            if (CommonUtils.isBlank(this.image.photoUrl)) {
                result = image.previewUrl;
            } else {
                result = image.photoUrl;
            }
        }
        if (CommonUtils.isBlank(result) && author != null) {
            if (CommonUtils.isBlank(author.avatarBig)) {
                result = author.avatar;
            } else {
                result = author.avatarBig;
            }
        }
        return result;
    }
}
