/*
 * Builds a Forums collection of sections from a list response. It checks the response with
 * RestResultListRequest.assertJson and maps each item to a ForumSection holding only its id and
 * name.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.ForumSection;
import com.evrevo.yell.model.Forums;
import com.evrevo.yell.model.TaskError;

import java.util.List;

import org.json.JSONObject;

public class ForumsApiRequest extends RestApiRequest<Forums> {

    public ForumsApiRequest(ContentViewPopulator<Forums> resolver, ViewGroup target) {
        super(resolver, target, false);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject result) {
        return RestResultListRequest.assertJson(result);
    }

    @Override
    protected Forums getResultFromSource(JSONObject source) {
        Forums f = new Forums();
        List<ForumSection> sections = RestResultListRequest.<ForumSection>getListFromJson(
                source, new Callback<JSONObject, ForumSection>() {

            @Override
            public ForumSection execute(JSONObject json) {
                // Each list item needs only id and name. A missing id gives 0 and a missing name
                // an empty string.
                return new ForumSection(json.optLong("id"), json.optString("name"));
            }
        });

        // If getListFromJson gives null, an empty Forums is returned rather than null.
        if (sections != null){
            f.addAll(sections);
        }

        return f;
    }

}
