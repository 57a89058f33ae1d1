/*
 * Fetches one company's full record and turns the response into a CompanyDetailed. Validation and
 * parsing both rely on CompanySearchRequest.fillCompanyFromJson. The check runs it on a throwaway
 * object. companyFromJson runs it first to fill the short fields and then layers the detailed
 * fields on top. A response that fails the shared fill yields error_responded in the check and
 * null from companyFromJson.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.Opinion;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

class CompanyDetailedRequest extends RestApiRequest<CompanyDetailed> {
    CompanyDetailedRequest(ContentViewPopulator<CompanyDetailed> resolver, ViewGroup targetView) {
        super(resolver, targetView, false);
    }

    @Override
    public TaskError assertResultInternal(final JSONObject json) {
        // The throwaway CompanyDetailed only exercises the fill rules, a positive id and a
        // translatable name; its contents are discarded.
        return isMalformedNamedEntity(json)
                || !CompanySearchRequest.fillCompanyFromJson(new CompanyDetailed(), json)
                ? new TaskError(R.string.error_responded)
                : null;
    }

    @Override
    public CompanyDetailed getResultFromSource(final JSONObject json) {
        return companyFromJson(json);
    }

    /**
     * Static and package-visible so it can be reused outside this request. Returns null when the
     * base fill rejects the item; otherwise optional fields stay unset when their keys are absent
     * or null.
     */
    public static CompanyDetailed companyFromJson(final JSONObject json) {
        CompanyDetailed company = new CompanyDetailed();
        if (CompanySearchRequest.fillCompanyFromJson(company, json)) {
            if (!isNull(json, "edition_id"))
                company.editionId = json.optLong("edition_id");

            // urlName defaults to the display name and is replaced only when an English name
            // exists. That name is upper-cased and every character outside letters, digits and
            // underscore becomes an underscore, so Cafe & Bar becomes CAFE___BAR.
            company.urlName = company.name;
            if (!isNull(json, "name")) {
                final JSONObject name = json.optJSONObject("name");
                if (!isNull(name, "en"))
                    company.urlName = name.optString("en").toUpperCase().replaceAll("[^_0-9A-Za-z]", "_");
            }

            if (!isNull(json, "phones")) {
                String phones = join("; ", json.optJSONArray("phones"));
                // The joined phone text is kept only when not blank, and stored trimmed.
                if (!Util.isBlank(phones)) company.phones = phones.trim();
            }

            if (!isNull(json, "categories")) {
                final JSONArray rubArray = json.optJSONArray("categories");
                if (rubArray.length() > 0) {
                    // When the array is non-empty, this replaces any set the base fill built from
                    // category_ids. Each category id and its parent id are added when positive,
                    // and the set merges repeats: {12, parent 3} and {15, parent 3} give {12, 15,
                    // 3}.
                    company.categoryIds = new HashSet<Long>(rubArray.length());
                    for (int i = 0; i < rubArray.length(); i++)
                        if (!rubArray.isNull(i)) {
                            final JSONObject category = (JSONObject) rubArray.optJSONObject(i);
                            long rid = category.optLong("id");
                            if (rid > 0)
                                company.categoryIds.add(rid);
                            rid = category.optLong("parent_id");
                            if (rid > 0)
                                company.categoryIds.add(rid);
                        }
                }
            }

            if (!json.isNull("opinions")) {
                final JSONArray opinions = json.optJSONArray("opinions");
                company.opinions = new ArrayList<Opinion>(opinions.length());
                for (int i = 0; i < opinions.length(); i++) {
                    final JSONObject item = opinions.optJSONObject(i);
                    JSONArray words = item.optJSONArray("words");
                    final Opinion op = new Opinion();
                    op.text = item.optString("text");
                    op.user = User.fromJson(item.optJSONObject("user"));
                    // Words are optional per opinion; without the array op.words stays unset, and
                    // repeated words collapse in the set.
                    if(words != null) {
                        op.words = new HashSet<String>(words.length());
                        for (int j = 0; j < words.length(); j++) {
                            op.words.add(words.optString(j));
                        }
                    }

                    company.opinions.add(op);
                }
            }

            if (!json.isNull("photos")) {
                final JSONArray photos = json.optJSONArray("photos");
                company.photos = new ArrayList<Photo>(photos.length());
                for (int i = 0; i < photos.length(); i++) {
                    final Photo p = PhotoListProcessor.getPhotoFromJson(photos.optJSONObject(i));
                    company.photos.add(p);
                }
            }

            if (!json.isNull("description"))
                company.description = getTranslation(json.optJSONObject("description"));

            if (!json.isNull("url")) company.siteUrl = json.optString("url");
        } else {
            company = null;
        }
        return company;
    }
}
