/*
 * Turns a feed response into a FeedResult. The count and till values are copied first, and only
 * when count is at least 1 are the items mapped one by one, through a callback given to
 * RestResultListRequest.getListFromJson. Each item becomes a FeedNews whose filling is picked by
 * its feed_type, and the review and company filling comes from ReviewListRequest.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.FeedNews;
import com.evrevo.yell.model.FeedResult;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;

import java.util.List;

import org.json.JSONObject;

public class FeedNewsRequest extends RestApiRequest<FeedResult> {

    public FeedNewsRequest(ContentViewPopulator<FeedResult> resolver, ViewGroup target, boolean append) {
        super(resolver, target, append);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject result) {
        return RestResultListRequest.assertJson(result);
    }

    @Override
    protected FeedResult getResultFromSource(JSONObject source) {
        FeedResult result = new FeedResult();
        result.total = source.optInt("count");
        result.till = source.optLong("till");

        // A count of 0, a negative count or a missing one (optInt gives 0) ends parsing here, so
        // the list stays empty even if the response carries items.
        if (result.total < 1)
            return result;

        final List<FeedNews> list = RestResultListRequest.<FeedNews>getListFromJson(source, new Callback<JSONObject, FeedNews>() {

            @Override
            public FeedNews execute(JSONObject json) {
                FeedType type = FeedType.fromTypeId(json.optInt("feed_type"));
                // If fromTypeId yields null for the item's feed_type id, the callback answers null
                // instead of a FeedNews.
                if (type == null)
                    return null;

                FeedNews fLi = new FeedNews(type);
                switch (type){
                    case CHECKIN:
                        // A check-in without a company object is answered with null rather than a
                        // half-filled entry.
                        if (isNull(json, "company"))
                            return null;
                        JSONObject company = json.optJSONObject("company");
                        ReviewListRequest.fillTargetData(fLi, company, true);
                        fLi.checkedIn = company.optBoolean("checked_in");
                    // CHECKIN has no break, so after the company fields it falls through to here
                    // and also gets added, user and an empty text, exactly as a FOLLOWER entry
                    // does.
                    case FOLLOWER:
                        fLi.added = json.optLong("added");
                        fLi.user = User.fromJson(json.optJSONObject("user"));
                        fLi.text = "";
                        break;
                    case REVIEW:
                        ReviewListRequest.fillReviewWithJson(fLi, json, false);
                        break;
                    // Any other type is returned carrying only its type.
                    default:
                        break;
                }

                return fLi;
            }
        });

        if (list != null){
            result.list.addAll(list);
        }

        return result;
    }
}
