/*
 * Parses one search suggestion: the query becomes the title, and the matching companies and
 * categories become NamedEntity lists.
 */
package com.evrevo.yell.model;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.yell.model.company.CompanySummary;

public class SearchResult extends SimpleEntity {

    public List<NamedEntity> categories;
    public List<NamedEntity> companies;
    public long categoryId;

    /**
     * Fixed-size list of the two section keys, with categories first.
     */
    public static final List<String> searchSections = Arrays.asList("categories", "companies");

    public static SearchResult fromJson(JSONObject suggestionJson) {
        SearchResult suggestion = new SearchResult();
        suggestion.title = ArrayUtils.getString(suggestionJson, "query");
        // id holds the edition_id value and categoryId holds the category_id value, and each is 0
        // when absent.
        suggestion.id = suggestionJson.optLong("edition_id");
        suggestion.categoryId = suggestionJson.optLong("category_id");

        suggestion.companies = ArrayUtils.parseList(suggestionJson, "companies", new Converter<JSONObject, NamedEntity>() {
            @Override
            public NamedEntity apply(JSONObject json) {
                return CompanySummary.fromJson(json);
            }
        });

        suggestion.categories = ArrayUtils.parseList(suggestionJson, "categories", new Converter<JSONObject, NamedEntity>() {
            @Override
            public NamedEntity apply(JSONObject json) {
                // Category.fromJson gives null for any element where hasIdOrName reports true.
                return Category.fromJson(json);
            }
        });

        return suggestion;
    }
}
