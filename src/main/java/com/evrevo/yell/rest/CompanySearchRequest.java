/*
 * Parses a company search response into a SearchResult and holds the shared per-company parser.
 * getResultFromSource hands each list item to processItem, which wraps fillCompanyFromJson and
 * yields null for items it rejects. It then copies the count, context and location fields from the
 * top-level object. fillCompanyFromJson is static and package-visible; the single-company requests
 * in this package call it both to validate and to fill.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.Rubric;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.WGS;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanySearchRequest extends RestApiRequest<SearchResult> {
    CompanySearchRequest(ContentViewPopulator<SearchResult> resolver, ViewGroup targetView, boolean addToList) {
        super(resolver, targetView, addToList);
    }

    @Override
    protected TaskError assertResultInternal(final JSONObject json) {
        return RestResultListRequest.assertJson(json);
    }

    @Override
    protected SearchResult getResultFromSource(final JSONObject source) {
        ArrayList<CompanyShort> list = RestResultListRequest.getListFromJson(source,
                new Callback<JSONObject, CompanyShort>() {
                    @Override
                    public CompanyShort execute(final JSONObject param) {
                        return processItem(param);
                    }
                });

        SearchResult result = new SearchResult();
        // Nothing is added when the parsed list is null or empty.
        if (list != null && !list.isEmpty()) result.list.addAll(list);
        // Missing scalar keys fall back to org.json defaults: 0 for count and edition, an empty
        // string for what, false for the two flags.
        result.total = source.optInt("count");
        result.what = source.optString("what");
        result.rated = source.optBoolean("rated");
        result.forCity = source.optBoolean("forcity");
        result.editionId = source.optLong("edition");

        if (!isNull(source, "category"))
            result.rubric = RubricListProcessor.getRubricFromJson(source.optJSONObject("category"));

        if (!isNull(source, "rubrics")) {
            final JSONArray rubrics = source.optJSONArray("rubrics");
            if (rubrics.length() > 0) {
                // A rubrics array without a category still needs a root to attach to, so
                // Rubric.everyting() becomes the parent.
                if (result.rubric == null) result.rubric = Rubric.everyting();
                RubricListProcessor.addSubrubrics(result.rubric, rubrics);
            }
        }

        if (!isNull(source, "wgs")) {
            final JSONObject wgs = source.optJSONObject("wgs");
            // A point is set only when both coordinates are present. Distance is read only
            // together with a point, defaulting to 0.
            if (!isNull(wgs, "lat") && !isNull(wgs, "lon")) {
                result.wgs = new WGS(wgs.optDouble("lat"), wgs.optDouble("lon"));
                if (!isNull(source, "distance"))
                    result.distance = source.optDouble("distance", 0d);
            }
        }
        return result;
    }

    private CompanyShort processItem(final JSONObject json) {
        CompanyShort company = new CompanyShort();
        if (!fillCompanyFromJson(company, json))
            company = null;
        return company;
    }

    /**
     * Returns false before touching the company when the entity is malformed, the id is below 1 or
     * the name has no translation, so a rejected object keeps its defaults. Every later field is
     * optional.
     */
    static boolean fillCompanyFromJson(CompanyShort company, final JSONObject json) {
        if (isMalformedNamedEntity(json))
            return false;

        final long id = json.optLong("id");
        if (id < 1)
            return false;

        final String name = getTranslation(json.optJSONObject("name"));
        if (name == null)
            return false;

        company.id = id;
        company.name = name;
        if (!isNull(json, "city")) {
            final String city = getTranslation(json.optJSONObject("city"));
            if (!Util.isBlank(city))
                company.city = city;
        }

        // City is filled first because the address line is built from it. Blank parts and the
        // literal 0 are skipped and the rest are joined with a comma. City Town and address Main
        // St 1 give Town, Main St 1, while city 0 gives just Main St 1. When the key is present
        // but both parts are skipped, address becomes an empty string.
        if (!isNull(json, "address")) {
            StringBuilder addrFull = new StringBuilder();
            final String address = getTranslation(json.optJSONObject("address"));
            if (!Util.isBlank(company.city) && !company.city.trim().equals("0"))
                addrFull.append(company.city);
            if (!Util.isBlank(address) && !address.trim().equals("0")) {
                if (addrFull.length() > 0)
                    addrFull.append(", ");
                addrFull.append(address);
            }
            company.address = addrFull.toString();
        }

        if (!isNull(json, "wgs")) {
            final JSONObject wgs = json.optJSONObject("wgs");
            company.point = new WGS(wgs.optDouble("lat"), wgs.optDouble("lon"));
        }
        if (!isNull(json, "category_ids")) {
            final JSONArray rubArray = json.optJSONArray("category_ids");
            if (rubArray.length() > 0) {
                company.categoryIds = new HashSet<Long>(rubArray.length());
                for (int i = 0; i < rubArray.length(); i++) {
                    // Non-positive ids are dropped, including the 0 that optLong returns for
                    // non-numeric entries.
                    final long rid = rubArray.optLong(i);
                    if (rid > 0)
                        company.categoryIds.add(rid);
                }
            }
        }

        if (!json.isNull("lastPhoto")) {
            final JSONObject photo = json.optJSONObject("lastPhoto");
            if (!photo.isNull("photo"))
                company.lastPhoto = photo.optString("photo");
        }

        if (!json.isNull("score"))
            company.score = (float) json.optDouble("score");

        if (!json.isNull("reviewCount"))
            company.reviewCount = json.optInt("reviewCount");

        if (!json.isNull("photoCount"))
            company.photoCount = json.optInt("photoCount");

        if (!json.isNull("distance"))
            company.distance = json.optInt("distance");

        // Both flags need the key present and a true value; a missing key or any other value
        // leaves them false.
        company.approvedOnAdd = !isNull(json, "approved") && json.optBoolean("approved", false);

        company.checkedIn = !isNull(json, "checked_in") && json.optBoolean("checked_in", false);

        return true;
    }
}
