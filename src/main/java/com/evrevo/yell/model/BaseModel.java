/*
 * Serializable base model with a numeric id and static JSON and text helpers that the parsers
 * share.
 */
package com.evrevo.yell.model;

import android.text.Html;

import com.evrevo.common.ArrayUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseModel implements Serializable {

    public long id;

    public static String stripHtml(String text) {
        // Null, or text that lacks both an ampersand-semicolon pair and an angle-bracket pair, is
        // returned as is. Anything else goes through Html.fromHtml and is trimmed.
        if (text == null
                || (!text.contains("&") || !text.contains(";"))
                && (!text.contains("<") || !text.contains(">"))) {
            return text;
        }

        return Html.fromHtml(text).toString().trim();
    }

    /**
     * Returns ArrayUtils.isMissing, so callers treat true as "field absent or JSON null".
     */
    public static boolean hasField(JSONObject jsonObject, String fieldName) {
        return ArrayUtils.isMissing(jsonObject, fieldName);
    }

    public static String getLocalizedName(JSONObject json) {
        return ArrayUtils.getLocalizedString(json, "ru", "en");
    }
}
