/*
 * Converts rubric JSON into a tree of Rubric objects. Each node takes its id, its Russian name and
 * an optional parent id. Nested "rubrics" arrays are parsed recursively through the same method,
 * and invalid children are dropped.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.Rubric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RubricListProcessor extends RestResultListRequest<Rubric> {

    RubricListProcessor(ContentViewPopulator<List<Rubric>> populator, ViewGroup target) {
        // Rubric lists always replace the view's content, never append to it.
        super(populator, target, false);
    }

    @Override
    protected Rubric processItem(JSONObject obj) {
        return getRubricFromJson(obj);
    }

    public static Rubric getRubricFromJson(JSONObject obj) {
        // An entry without an id or a name yields null and is left out of its list.
        if (isNull(obj, "id") || isNull(obj, "name")) {
            //skip item with no id, no name
            return null;
        }
        Rubric r = new Rubric();
        JSONObject name = obj.optJSONObject("name");
        r.id = obj.optLong("id");
        // Only the "ru" text is read; without it the name is "".
        r.name = name.optString("ru");
        // The parent id is null when absent, which marks a top-level rubric.
        r.parentId = !isNull(obj, "parent") ? obj.optLong("parent") : null;
        if (!isNull(obj, "rubrics")) {
            JSONArray rubrics = obj.optJSONArray("rubrics");
            if (rubrics.length() > 0) {
                addSubrubrics(r, rubrics);
            }
        }
        return r;
    }

    /**
     * Each child goes through getRubricFromJson, which recurses into its own "rubrics". The
     * subrubrics list is created even if every child is rejected, so it can end up empty.
     */
    public static void addSubrubrics(Rubric r, JSONArray rubrics) {
        r.subrubrics = new ArrayList<Rubric>();
        for (int i=0;i<rubrics.length(); i++) {
            Rubric sr = getRubricFromJson(rubrics.optJSONObject(i));
            if (sr!=null) {
                r.subrubrics.add(sr);
            }
        }
    }
}
