package com.evrevo.yell.model;

import com.evrevo.common.ArrayUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class PagedList<T> {
    /**
     * Set from the payload, so it can differ from items.size().
     */
    public int count;
    public final ArrayList<T> items = new ArrayList<T>();

    /**
     * True when "list" is absent or JSON null.
     */
    public static boolean hasList(JSONObject json) {
        return ArrayUtils.isMissing(json, "list");
    }
}
