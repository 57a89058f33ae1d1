/*
 * Loads a page of events into an EventListResult. The check first applies the shared list rules.
 * It then walks the items with a callback that only marks non-null ones and reports no_result when
 * that walk yields nothing. Parsing maps each item through fillFromJson plus its first photo, then
 * copies count and edition_id from the top level.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.EventListResult;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.YellEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListRequest extends RestApiRequest<EventListResult> {

    public EventListRequest(ContentViewPopulator<EventListResult> resolver, ViewGroup targetView, boolean toAppend) {
        super(resolver, targetView, toAppend);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        TaskError err = RestResultListRequest.assertJson(json);
        if (err == null) {
            final ArrayList<Boolean> l = RestResultListRequest.getListFromJson(json,
                    new Callback<JSONObject, Boolean>() {
                        @Override
                        public Boolean execute(JSONObject param) {
                            // An item that is null or JSONObject.NULL maps to null. The Boolean
                            // values are never read; only whether the resulting list is null or
                            // empty matters.
                            return param != null && !JSONObject.NULL.equals(param) ? true : null;
                        }
                    });
            err = (l == null || l.isEmpty()) ? new TaskError(R.string.no_result) : null;
        }
        return err;
    }

    @Override
    protected EventListResult getResultFromSource(JSONObject source) {
        ArrayList<YellEvent> list = RestResultListRequest.getListFromJson(source, new Callback<JSONObject, YellEvent>() {
            @Override
            public YellEvent execute(JSONObject json) {
                YellEvent ev = new YellEvent();
                fillFromJson(json, ev);

                if (!json.isNull("photos")) {
                    final JSONArray photos = json.optJSONArray("photos");
                    // Only the first photo is looked at, and only its image field is kept in
                    // lastPhoto.
                    if (photos.length() > 0) {
                        Photo p = PhotoListProcessor.getPhotoFromJson(photos.optJSONObject(0));
                        if (p != null)
                            ev.lastPhoto = p.image;
                    }
                }

                return ev;
            }
        });

        final EventListResult result = new EventListResult();
        if (list != null && !list.isEmpty()) result.list.addAll(list);
        result.total = source.optInt("count");
        result.editionId = source.optLong("edition_id");

        return result;
    }

    static void fillFromJson(final JSONObject json, YellEvent ev) {
        ev.id = json.optLong("id");
        ev.name = json.optString("title");
        // time is multiplied by 1000 to turn seconds into milliseconds, so 1500 becomes 1500000; a
        // missing time gives 0.
        ev.when = json.optLong("time") * 1000L;
        ev.editionId = json.optLong("editionid");
    }
}
