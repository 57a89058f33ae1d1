package com.evrevo.yell.model.company;

import com.evrevo.yell.Util;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.ListResult;
import com.evrevo.yell.model.Rubric;
import com.evrevo.yell.model.WGS;

import java.util.HashMap;
import java.util.Map;

/**
 * A page of companies found by the older app's company/search, with the query the server answered
 * for (the search hint of the current app is com.evrevo.yell.model.SearchResult).
 */
public class SearchResult extends ListResult<CompanyShort> {
    public String what;
    public boolean rated;
    public boolean forCity;
    public long editionId;
    public Rubric rubric;
    public WGS wgs;
    public double distance;

    /**
     * The company/search parameters of this query, so that its next page or a reload asks for the
     * same companies.
     */
    public Map<String, String> getParams() {
        final Map<String, String> params = new HashMap<String, String>();
        if (!Util.isBlank(what)) params.put("what", what);
        if (rubric != null && rubric.id > 0) params.put("rubric_id", "" + rubric.id);
        params.put("forcity", forCity ? "1" : "0");
        if (editionId > 0) params.put("edition_id", "" + editionId);
        if (wgs != null) {
            params.put("lat", "" + wgs.lat);
            params.put("lon", "" + wgs.lon);
        }
        if (distance > 0) params.put("distance", "" + (int) distance);
        return params;
    }
}
