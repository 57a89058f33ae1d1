package com.evrevo.common;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON helpers shared by the models and the requests. Every object or array argument may be null.
 * The key checks isMissing and isNull answer true when the key is absent or JSON null. The list
 * helpers without a key read the "list" array of a {count, list} reply and skip null entries and
 * items the converter turns into null.
 */
public class ArrayUtils {

    private static final String LIST = "list";

    /**
     * True when the key is absent or JSON null.
     */
    public static boolean isMissing(JSONObject json, String key) {
        return json == null || !json.has(key) || json.isNull(key);
    }

    /**
     * True when the key is absent or JSON null, like isMissing.
     */
    public static boolean isNull(JSONObject json, String key) {
        return isMissing(json, key);
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isEmptyArray(JSONArray array) {
        return isEmpty(array);
    }

    /**
     * The value as text, or null when it is absent or JSON null (optString would give "null").
     */
    public static String getString(JSONObject json, String key) {
        return isMissing(json, key) ? null : json.optString(key);
    }

    public static String getString(JSONObject json, String key, boolean trim) {
        String value = getString(json, key);
        return trim && value != null ? value.trim() : value;
    }

    /**
     * Numbers are given as text too.
     */
    public static String getStringValue(JSONObject json, String key) {
        return isMissing(json, key) ? null : String.valueOf(json.opt(key));
    }

    /**
     * The text under the first of the languages that is present, or null.
     */
    public static String getLocalizedString(JSONObject json, String... languages) {
        for (String language : languages) {
            if (!isMissing(json, language)) {
                return json.optString(language);
            }
        }
        return null;
    }

    public static LatLng getLatLng(JSONObject json) {
        return getLatLng(json, "lon");
    }

    /**
     * Reads "lat" and the given longitude key; null when either is missing.
     */
    public static LatLng getLatLng(JSONObject json, String longitudeKey) {
        if (isMissing(json, "lat") || isMissing(json, longitudeKey)) {
            return null;
        }
        return new LatLng(json.optDouble("lat"), json.optDouble(longitudeKey));
    }

    /**
     * Reads {"errors":[...]}: null when there is none; a single positive number is a string
     * resource id; otherwise the non-blank texts one per line; an empty or blank list gives the
     * shared LOAD_ERROR.
     */
    public static TaskError parseError(JSONObject json) {
        if (isMissing(json, "errors")) {
            return null;
        }
        JSONArray errors = json.optJSONArray("errors");
        if (isEmpty(errors)) {
            return TaskError.LOAD_ERROR;
        }
        if (errors.length() == 1 && errors.optInt(0, 0) > 0) {
            return new TaskError(errors.optInt(0));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < errors.length(); i++) {
            String message = errors.isNull(i) ? null : errors.optString(i);
            if (!CommonUtils.isBlank(message)) {
                sb.append(sb.length() > 0 ? "\n" : "").append(message.trim());
            }
        }
        return sb.length() > 0 ? new TaskError(sb.toString()) : TaskError.LOAD_ERROR;
    }

    public static <T> void fillList(List<? super T> target, JSONArray array, Converter<JSONObject, ? extends T> converter) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            T value = item == null ? null : converter.apply(item);
            if (value != null) {
                target.add(value);
            }
        }
    }

    public static <T> void fillList(List<? super T> target, JSONObject json, String key, Converter<JSONObject, ? extends T> converter) {
        fillList(target, json == null ? null : json.optJSONArray(key), converter);
    }

    public static <T> void fillList(List<? super T> target, JSONObject json, Converter<JSONObject, ? extends T> converter) {
        fillList(target, json, LIST, converter);
    }

    /**
     * The converted items of json[key], or null when that array is absent.
     */
    public static <T> ArrayList<T> parseList(JSONObject json, String key, Converter<JSONObject, ? extends T> converter) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<T>();
        fillList(result, array, converter);
        return result;
    }

    public static <T> ArrayList<T> parseList(JSONObject json, Converter<JSONObject, ? extends T> converter) {
        return parseList(json, LIST, converter);
    }
}
