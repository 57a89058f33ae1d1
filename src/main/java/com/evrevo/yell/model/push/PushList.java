/*
 * Parses a paged feed of push notifications from a JSON response. Each item object is turned into
 * a PushNotification, and the "till" key is kept for requesting the next page.
 */
package com.evrevo.yell.model.push;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.PagedList;

import org.json.JSONObject;

public class PushList extends PagedList<PushNotification> {

    /**
     * Starts as true, and parse never changes it.
     */
    public boolean hasMore = true;
    /** A paging key read from the "till" value of the response */
    public long till;

    public static PushList parse(JSONObject obj) {
        PushList feed = new PushList();
        feed.count = obj.optInt("count");
        ArrayUtils.fillList(feed.items, obj, new Converter<JSONObject, PushNotification>() {
            @Override public PushNotification apply(JSONObject data) {
                return PushNotification.parse(data);
            }
        });
        feed.till = obj.optLong("till");
        return feed;
    }
}
