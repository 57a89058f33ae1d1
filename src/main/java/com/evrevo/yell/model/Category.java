/*
 * Parses a category from JSON, with its parent id, URL name and nested subcategories, and converts
 * it into a Parcelable copy.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

public class Category extends NamedEntity {

    public long parentId;
    public String urlName;
    public ArrayList<Category> subcategories;

    public static Category fromJson(JSONObject jsonObject) {
        // Returns null, with nothing parsed, whenever hasIdOrName reports true for this object.
        if (hasIdOrName(jsonObject)) return null;

        final Category category = new Category();

        fillFromJson(category, jsonObject);

        // Subcategories are parsed by calling fromJson recursively on each element. The list stays
        // null when isEmptyArray reports the array empty.
        JSONArray subcatsJson = jsonObject.optJSONArray("subcategories");
        if (!ArrayUtils.isEmptyArray(subcatsJson)) {
            category.subcategories = new ArrayList<Category>(subcatsJson.length());
            ArrayUtils.fillList(category.subcategories, subcatsJson, new Converter<JSONObject, Category>() {
                @Override
                public Category apply(JSONObject json) {
                    return Category.fromJson(json);
                }
            });
        }

        return category;
    }

    protected static void fillFromJson(Category category, JSONObject jsonObject) {
        // optLong yields 0 when id or parent_id is absent or not a number.
        category.id = jsonObject.optLong("id");
        category.name = getLocalizedName(jsonObject.optJSONObject("name"));
        category.parentId = jsonObject.optLong("parent_id");
        category.urlName = ArrayUtils.getString(jsonObject, "url_name");
    }

    public ParcelableCategory toParcelableCategory() {

        return new ParcelableCategory(this);
    }

    /**
     * Goes through ParcelableCategory, which keeps id, name, urlName and parentId but not the
     * subcategories.
     */
    @Override
    public ParcelableNamedEntity toParcelable() {
        return toParcelableCategory();
    }
}
