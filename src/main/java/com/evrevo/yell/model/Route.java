/*
 * Builds a map route from step and leg JSON. parseEndpoints appends each step's start and end
 * points to one polyline, so the points keep the order of the calls, and parseDistanceAndDuration
 * takes the totals from a leg.
 */
package com.evrevo.yell.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;

public class Route {

    public final PolylineOptions polyline = new PolylineOptions();
    public int distance;
    public int duration;

    /**
     * Skips a point equal to the last one, so a step that starts where the previous step ended
     * adds one point, not two.
     */
    private void addPoint(LatLng point) {
        List<LatLng> points = polyline.getPoints();
        LatLng lastPt = CommonUtils.isEmptyCollection(points) ? null : points.get(points.size() - 1);
        if (lastPt == null || !lastPt.equals(point)) {
            polyline.add(point);
        }
    }

    /**
     * Reads the int value of distance and of duration. A field that is absent keeps its old value,
     * and the method returns true if either one was present.
     */
    public boolean parseDistanceAndDuration(JSONObject leg) {
        boolean result = false;
        JSONObject descr = null;

        if (!ArrayUtils.isMissing(leg, "distance")) {
            descr = leg.optJSONObject("distance");
            distance = descr.optInt("value");
            result = true;
        }
        if (!ArrayUtils.isMissing(leg, "duration")) {
            descr = leg.optJSONObject("duration");
            duration = descr.optInt("value");
            result = true;
        }
        return result;
    }

    public boolean parseEndpoints(JSONObject step) {
        boolean hasPts = false;
        LatLng pt = ArrayUtils.getLatLng(step.optJSONObject("start_location"), "lng");
        if (pt != null) {
            addPoint(pt);
            hasPts = true;
        }

        pt = ArrayUtils.getLatLng(step.optJSONObject("end_location"), "lng");
        if (pt != null) {
            addPoint(pt);
            hasPts = true;
        }

        return hasPts;
    }
}
