/*
 * Parses search suggestions: the query becomes the title, along with the edition id and the metro
 * and district entities. These entities are drawn from the JSON through a converter that keeps
 * only objects of one type.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

import java.util.List;

import org.json.JSONObject;

public class SearchSuggestions extends SimpleEntity {
    public List<NamedEntity> metros;
    public List<NamedEntity> allMetros;
    public List<NamedEntity> districts;

    public static SearchSuggestions fromJson(JSONObject json) {
        SearchSuggestions result = new SearchSuggestions();

        result.title = ArrayUtils.getString(json, "query");
        result.id = json.optLong("edition_id");

        // One metro filter serves both the default list and all_metros, since it keeps no state
        // besides its type string.
        final TypeFilter metroFilter = new TypeFilter("metro");
        result.metros = ArrayUtils.parseList(json, metroFilter);
        result.allMetros = ArrayUtils.parseList(json, "all_metros", metroFilter);

        result.districts = ArrayUtils.parseList(json, new TypeFilter("district"));

        return result;
    }

    private static class TypeFilter implements Converter<JSONObject, NamedEntity> {
        final String type;

        TypeFilter(String type) {
            this.type = type;
        }

        @Override
        public NamedEntity apply(JSONObject input) {
            NamedEntity entity = null;
            final String type = input.optString("type");
            // Objects of another type give null. For example, a district object passed through the
            // metro filter is dropped.
            if (this.type.equals(type)) {
                if ("metro".equals(type)) {
                    entity = new SubwayStation();
                } else if ("district".equals(type)) {
                    entity = new District();
                } else {
                    entity = NamedEntity.create(0, "");
                }
                entity.id = input.optLong("id");
                // The name is read as an object of localized strings, not as a plain string.
                entity.name = NamedEntity.getLocalizedName(input.optJSONObject("name"));
            }

            return entity;
        }
    }
}
