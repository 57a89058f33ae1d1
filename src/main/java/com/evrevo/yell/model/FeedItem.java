/*
 * Builds a feed entry from JSON as a review, a check-in or a photo post, chosen by the feed_type
 * field. fromJson dispatches on the type and returns null in three cases: for unknown types, for
 * photo posts that lack a target or photos, and for check-ins that CompanyComment.fillFromJson
 * rejects.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.user.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem extends Review
{
    public final FeedType feedType;

    public FeedItem(FeedType type)
    {
        feedType = type;
    }

    public static FeedItem fromJson(JSONObject json)
    {
        FeedType type = FeedType.fromTypeId(json.optInt("feed_type"));
        FeedItem res = null;
        if (type != null)
        {
            res = new FeedItem(type);

            if (type == FeedType.PHOTO)
            {
                JSONArray photosJson = json.optJSONArray("photos");
                // When hasField reports the target missing, target stays null and the photo post
                // is dropped.
                JSONObject target = hasField(json, "target") ? null : json.optJSONObject("target");
                if (target != null && !ArrayUtils.isEmptyArray(photosJson))
                {
                    // added is in seconds and is multiplied into milliseconds, so 1500 becomes
                    // 1500000.
                    res.timestamp = json.optLong("added") * 1000L;
                    res.author = User.parse(json.optJSONObject("user"));
                    res.markReady();
                    fillTarget(res, target);
                    res.photos = new ArrayList<Photo>(photosJson.length());
                    ArrayUtils.fillList(res.photos, photosJson, new Converter<JSONObject, Photo>()
                                    {
                                        @Override
                                        public Photo apply(JSONObject input)
                                        {
                                            return Photo.fromJson(input);
                                        }
                                    }
                                                 );
                    // If the target gave no photo, the URL of the first parsed photo serves as the
                    // item's last photo.
                    if (CommonUtils.isBlank(res.getLastPhoto()))
                    {
                        res.setLastPhoto(res.photos.get(0).photoUrl);
                    }
                }
                else
                {
                    res = null;
                }
            }
            else if (type == FeedType.CHECKIN)
            {
                if (!CompanyComment.fillFromJson(json, res))
                {
                    res = null;
                }
            }
            else if (type == FeedType.REVIEW)
            {
                fillFrom(res, json, false);
            }
            else
            {
                res = null;
            }
        }

        return res;
    }

    public boolean isFeatured()
    {
        return false;
    }

    public float getRating()
    {
        // Reviews show their own score. Other types show the target company's score, or 0 when
        // there is no company.
        return FeedType.REVIEW == feedType ? score : company != null ? company.score : 0;
    }
}
