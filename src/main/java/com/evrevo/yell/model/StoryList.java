/*
 * Page of stories parsed from JSON, with an edition id. Each story is built without its reviews.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

import org.json.JSONObject;

public class StoryList extends PagedList<Story> {
    public long editionId;

    public static StoryList fromJson(JSONObject json) {
        StoryList list = null;
        // When hasList reports the list missing, null is returned instead of an empty page.
        if (!hasList(json)) {
            list = new StoryList();
            list.count = json.optInt("count");
            list.editionId = json.optLong("edition_id");
            ArrayUtils.fillList(list.items, json, new Converter<JSONObject, Story>() {
                @Override
                public Story apply(JSONObject input) {
                    return Story.fromJson(input, false);
                }
            });
        }
        return list;
    }
}
