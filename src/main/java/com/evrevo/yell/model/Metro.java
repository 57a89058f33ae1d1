/*
 * Parses a metro station as a Category that also has a short name and icon URLs.
 */
package com.evrevo.yell.model;

import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;

public class Metro extends Category {
    public String shortName;

    public String smallIconUrl;
    public String defaultIconUrl;

    public static Metro fromMetroJson(JSONObject jsonObject) {
        // Uses the same rejection rule as Category.fromJson: null when hasIdOrName reports true.
        if (hasIdOrName(jsonObject)) return null;

        Metro metro = new Metro();
        fillFromJson(metro, jsonObject);

        metro.shortName = getLocalizedName(jsonObject.optJSONObject("short_name"));
        if (!CommonUtils.isBlank(metro.shortName))
        {
            // Turns each literal backslash-n pair in the text into a real line break.
            metro.shortName = metro.shortName.replace("\\n", "\n");
        }

        // Icon URLs are read only when hasField reports false for icon.
        if (!hasField(jsonObject, "icon"))
        {
            JSONObject iconObj = jsonObject.optJSONObject("icon");
            metro.smallIconUrl = ArrayUtils.getString(iconObj, "small");
            metro.defaultIconUrl = ArrayUtils.getString(iconObj, "default");
        }

        return metro;
    }
}
