/*
 * Paged Metro list that also keeps the raw JSON array of items.
 */
package com.evrevo.yell.model;

import org.json.JSONArray;

public class MetroList extends PagedList<Metro> {

    public JSONArray rawItems;
}
