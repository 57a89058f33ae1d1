/*
 * Parses a custom field from JSON into its id, its name and a list of value entities, each built
 * from an id and a trimmed value string.
 */
package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomField extends NamedEntity {

    public final ArrayList<NamedEntity> values = new ArrayList<NamedEntity>();
    public final ArrayList<Long> valueIds = new ArrayList<Long>();

    public CustomField() {
    }

    public CustomField(long id) {
        this.id = id;
    }

    public static CustomField fromJson(JSONObject json) {
        // hasIdOrName is true when hasField reports the id or the name missing, so such objects
        // give null instead of a field.
        if (hasIdOrName(json)) {
            return null;
        }

        CustomField result = new CustomField();
        result.id = json.optLong("id");
        result.name = ArrayUtils.getString(json, "name");

        final JSONArray values = json.optJSONArray("values");
        if (!ArrayUtils.isEmptyArray(values)) {
            ArrayUtils.fillList(result.values, values,
                    new Converter<JSONObject, NamedEntity>() {
                        @Override
                        public NamedEntity apply(JSONObject input) {
                            final long id = input.optLong("id");
                            final String s = ArrayUtils.getString(input, "value");
                            // A missing value becomes an empty name, so this converter never hands
                            // a null name to the values list.
                            return create(id, s == null ? "" : s.trim());
                        }
                    });
        }

        return result;
    }
}
