/*
 * Parses a search response into a set of filters plus a page of companies, and turns those filters
 * back into request parameters. toQueryParams builds the map and hands the location and ad-id
 * entries to putLocationParams and putAdIds, which can also be called on their own.
 * hasPromotedFirst and getCompanyCount adjust the count when an ad is placed first.
 */
package com.evrevo.yell.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.company.CompanyGroup;
import com.evrevo.yell.model.company.CompanySummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search filters together with the result page. The items, count and total fields come from
 * CompanyGroup.
 */
public class SearchParams extends CompanyGroup {

    /**
     * Bank entry, filled by NamedEntity.fillFrom when the banks array is parsed.
     */
    public static class Bank extends NamedEntity {

    }

    public String what;
    public String where;

    public Category category;
    public boolean rated;
    public boolean forEdition;
    public boolean otherEdition;
    public boolean forMap;
    public boolean canPostStickers;
    public long metroId;
    public long districtId;

    public LatLng location;
    /**
     * Read only when a location was parsed, and sent only when it is above 0.
     */
    public double distance;

    public CustomFieldList customFields;

    public ArrayList<Bank> banks;
    /**
     * Holds only positive ids, which are joined with commas for the ad_ids parameter.
     */
    public ArrayList<Long> adIds;
    public long popupEdition;

    /**
     * For a list search, only count and items are read, and every filter field keeps its
     * default.
     */
    public static SearchParams fromJson(JSONObject json, boolean isListSearch) {
        SearchParams params = new SearchParams();

        params.count = json.optInt("count");

        ArrayUtils.fillList(params.items, json, new Converter<JSONObject, CompanySummary>() {
            @Override
            public CompanySummary apply(JSONObject json) {
                return CompanySummary.fromJson(json, false);
            }
        });

        if (!isListSearch) {
            params.what = ArrayUtils.getString(json, "what");
            params.where = ArrayUtils.getString(json, "where");

            params.rated = json.optBoolean("rated");
            params.forEdition = json.optBoolean("for_edition");
            // total is reused for the edition id, and putLocationParams sends it back as
            // edition_id when no location is set.
            params.total = json.optLong("edition_id");
            params.otherEdition = json.optBoolean("other_edition");
            params.forMap = json.optBoolean("for_map");
            // popupEdition is read here, but toQueryParams does not send it.
            params.popupEdition = json.optLong("popup_edition");
            params.canPostStickers = json.optBoolean("can_post_stickers");
            params.metroId = json.optLong("metro_id");
            params.districtId = json.optLong("district_id");

            if (!ArrayUtils.isMissing(json, "category")) {
                params.category = Category.fromJson(json.optJSONObject("category"));
            }

            if (!ArrayUtils.isMissing(json, "wgs")) {
                params.location = ArrayUtils.getLatLng(json.optJSONObject("wgs"));
                // Distance is taken only together with a parsed location, and optDouble falls back
                // to 0 for a value that is not a number.
                if (params.location != null && !ArrayUtils.isMissing(json, "distance")) {
                    params.distance = json.optDouble("distance", 0d);
                }
            }

            params.banks = ArrayUtils.parseList(json, "banks", new Converter<JSONObject, Bank>() {
                @Override
                public Bank apply(JSONObject json) {
                    // An entry for which hasIdOrName reports true gives null instead of a Bank.
                    Bank bank = NamedEntity.hasIdOrName(json) ? null : new Bank();
                    if (bank != null) {
                        NamedEntity.fillFrom(bank, json);
                    }
                    return bank;
                }
            });

            JSONArray adIdsArr = json.optJSONArray("ad_ids");
            if (!ArrayUtils.isEmptyArray(adIdsArr)) {
                params.adIds = new ArrayList<Long>();
                for (int i = 0; i < adIdsArr.length(); i++) {
                    // optLong yields 0 for entries that are not numbers, so they are dropped along
                    // with other ids below 1; e.g. [5, 0, "x", 7] keeps 5 and 7.
                    long id = adIdsArr.optLong(i);
                    if (id > 0) {
                        params.adIds.add(id);
                    }
                }
            }

            boolean grouped = json.optBoolean("has_working_hours");
            // customFields stays null only when customfields is missing and has_working_hours is
            // false. Otherwise a list is created, even if it ends up empty, and grouped is copied
            // from that flag.
            if (ArrayUtils.isMissing(json, "customfields") && !grouped) {
                // do nothing for empty custom fields
            } else {
                params.customFields = new CustomFieldList();

                ArrayUtils.fillList(params.customFields.items, json, "customfields", new Converter<JSONObject, CustomField>() {
                    @Override
                    public CustomField apply(JSONObject json) {
                        return CustomField.fromJson(json);
                    }
                });
                params.customFields.grouped = grouped;
            }
        }

        return params;
    }

    /**
     * A location takes priority: lat and lon use Double's string form, and distance is added only
     * when it is positive. Without a location, a positive total is sent as edition_id, and with
     * neither, nothing is added. E.g. location (55.75, 37.62) with distance 0 adds only lat
     * "55.75" and lon "37.62".
     */
    public void putLocationParams(Map<String, String> params) {
        if (location != null) {
            params.put("lat", "" + location.latitude);
            params.put("lon", "" + location.longitude);
            if (distance > 0) {
                params.put("distance", "" + distance);
            }
        } else if (total > 0) {
            params.put("edition_id", "" + total);
        }
    }

    /**
     * Needs at least two items, so a single ad item on its own returns false.
     */
    public boolean hasPromotedFirst() {
        boolean hasItem = items.size() > 1;
        if (!hasItem) return false;

        CompanySummary firstItem = items.get(0);
        return firstItem != null && firstItem.isAd;
    }

    /**
     * Leaves out a leading ad. Ten items with an ad first give 9, while a single ad item on its
     * own still gives 1.
     */
    public int getCompanyCount() {
        if (items.isEmpty()) return 0;

        int count = items.size();
        // -1 if first is "promoted"
        return hasPromotedFirst() ? count - 1 : count;
    }

    /**
     * E.g. adIds [5, 7] becomes ad_ids "5,7". Nothing is added when isEmptyCollection reports the
     * list empty.
     */
    public void putAdIds(Map<String, String> params) {
        if (!CommonUtils.isEmptyCollection(adIds)) {
            params.put("ad_ids", TextUtils.join(",", adIds));
        }
    }

    /**
     * for_edition is always present as "1" or "0". The text filters are trimmed, category_id needs
     * an id above 0, and metro_id and district_id are sent for any value other than zero. The
     * HashMap has no defined key order.
     */
    public Map<String, String> toQueryParams() {
        Map<String, String> params = new HashMap<>();

        if (!CommonUtils.isBlank(what)) {
            params.put("what", what.trim());
        }
        if (!CommonUtils.isBlank(where)) {
            params.put("where", where.trim());
        }
        if (category != null && category.id > 0) {
            params.put("category_id", ""+ category.id);
        }
        if (rated) {
            params.put("rated", "1");
        }

        params.put("for_edition", forEdition ? "1" : "0");

        putLocationParams(params);

        if (metroId != 0) {
            params.put("metro_id", ""+ metroId);
        }
        if (districtId != 0) {
            params.put("district_id", ""+ districtId);
        }

        putAdIds(params);

        return params;
    }
}
