/*
 * Fetches one event's details and builds a YellEventDetailed. The fields shared with list items
 * come from EventListRequest.fillFromJson; price, links, venue, categories, photos and description
 * are then added. A response without an id or title is reported as error_responded.
 */
package com.evrevo.yell.rest;

import android.text.Html;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.YellEventDetailed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDetailsRequest extends RestApiRequest<YellEventDetailed> {
    public EventDetailsRequest(ContentViewPopulator<YellEventDetailed> resolver, ViewGroup targetView) {
        super(resolver, targetView, false);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        return (isNull(json, "id") || isNull(json, "title"))
                ? new TaskError(R.string.error_responded)
                : null;
    }

    @Override
    protected YellEventDetailed getResultFromSource(JSONObject source) {
        YellEventDetailed ev = new YellEventDetailed();
        EventListRequest.fillFromJson(source, ev);

        ev.price = getTrimmed(source, "price");
        ev.webUrl = getTrimmed(source, "web");
        ev.ticketUrl = getTrimmed(source, "how");
        // commentCount is 0 when numReviews is absent.
        ev.commentCount = source.optInt("numReviews");

        if (!isNull(source, "company")) {
            JSONObject company = source.optJSONObject("company");
            // Without an id in the company object, companyId is 0.
            ev.companyId = company.optLong("id");
            ev.companyName = getTrimmed(company, "name_ru");
        }

        if (!isNull(source, "eventCategory")) {
            JSONArray eCats = source.optJSONArray("eventCategory");
            if (eCats.length() > 0) {
                // Each name gets a leading comma separator, and the first two characters are
                // dropped at the end. Names A and B build , A, B and end as A, B. The length test
                // leaves category unset when nothing beyond a separator was appended.
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < eCats.length(); i++)
                    if (!eCats.isNull(i)) {
                        JSONObject c = eCats.optJSONObject(i);
                        if (!isNull(c, "name_ru"))
                            sb.append(", ").append(c.optString("name_ru"));
                    }
                if (sb.length() > 2)
                    ev.category = sb.substring(2);
            }
        }

        if (!source.isNull("photos")) {
            JSONArray photos = source.optJSONArray("photos");
            int length = photos.length();
            if (length > 0) {
                // The list is created only for a non-empty array and receives only photos that
                // parsed to non-null.
                ev.photos = new ArrayList<Photo>(length);
                for (int i = 0; i < length; i++) {
                    Photo p = PhotoListProcessor.getPhotoFromJson(photos.optJSONObject(i));
                    if (p != null)
                        ev.photos.add(p);
                }
            }
        }

        String desc = getTrimmed(source, "stripped_text");
        // Soft-hyphen entities are removed before the HTML is converted, so description is a
        // styled Spanned rather than plain text.
        if (desc != null) ev.description = Html.fromHtml(desc.replace("&shy;", ""));

        return ev;
    }
}
