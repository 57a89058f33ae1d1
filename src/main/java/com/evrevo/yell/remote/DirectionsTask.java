/*
 * Fetches a walking route between two coordinates from a directions web service and turns it into
 * a Route with a styled polyline. fetchDirections builds the GET query from the endpoints plus the
 * key and URL read from resources, and parseDirections walks the first route, its legs and their
 * steps, adding endpoints to the route. Distance and duration come from that route, or from its
 * leg when it has exactly one. An empty, non-OK or unusable reply is logged and reported through
 * setError as LOAD_ERROR, and cancellation is checked throughout parsing.
 */
package com.evrevo.yell.remote;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.AppInitializer;
import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Route;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionsTask extends ActivityTask<Pair<LatLng, LatLng>, Route> {

    /**
     * Opaque colour applied to every route polyline.
     */
    private static final int ROUTE_COLOR = Color.rgb(66, 133, 224);

    private final String apiKey;
    private final String directionsUrl;
    /**
     * Line width in pixels, from 4 dp converted by CommonUtils.dipToPixels for the host display.
     */
    private final float strokeWidth;

    public DirectionsTask(RequestListener listener, Pair<LatLng, LatLng> endpoints) {
        super(listener, endpoints);
        // The listener must be non-null with a host context, because the width, key and URL are
        // resolved here.
        Context context = listener.getHostContext();
        this.strokeWidth = (float) CommonUtils.dipToPixels(context, 4);
        apiKey = context.getString(R.string.ru_yell_google_directions_api_key);
        directionsUrl = context.getString(R.string.ru_yell_directions_url);
    }

    protected Route parseDirections(JSONObject json) {
        if (isCancelled()) {
            return null;
        }

        // empty covers a missing reply, since fetchDirections returns null on failure; ok also
        // needs a status equal to OK in any letter case.
        boolean empty = ArrayUtils.isEmpty(json);
        boolean ok = !empty && "OK".equalsIgnoreCase(ArrayUtils.getString(json, "status"));
        if (ok) {
            JSONArray routes = json.optJSONArray("routes");
            if (!ArrayUtils.isEmptyArray(routes)) {
                // Only the first route is used; its legs feed the polyline.
                JSONObject overview = routes.optJSONObject(0);
                JSONArray legs = ArrayUtils.isEmpty(overview) ? null : overview.optJSONArray("legs");
                if (!ArrayUtils.isEmptyArray(legs)) {
                    final Route route = new Route();
                    route.polyline.color(ROUTE_COLOR).width(strokeWidth).geodesic(true);
                    int iLeg, nLegs;
                    // Cancellation is checked before each leg and each step so a long route can be
                    // abandoned mid-parse.
                    for (iLeg = 0, nLegs = legs.length(); iLeg < nLegs; ++iLeg) {
                        if (isCancelled()) {
                            return null;
                        }
                        JSONObject leg = legs.optJSONObject(iLeg);
                        if (!ArrayUtils.isEmpty(leg)) {
                            boolean parsed = false;
                            JSONArray steps = leg.optJSONArray("steps");
                            if (!ArrayUtils.isEmptyArray(steps)) {
                                for (int iStep = 0, nSteps = steps.length(); iStep < nSteps; ++iStep) {
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    JSONObject step = steps.optJSONObject(iStep);
                                    if (!ArrayUtils.isEmpty(step)) {
                                        // One step for which parseEndpoints returns true is enough
                                        // to skip the leg-level fallback below.
                                        if (route.parseEndpoints(step)) {
                                            parsed = true;
                                        }
                                    }
                                }
                            }
                            if (!parsed) {
                                // No step was parsed, take the endpoints from the leg itself
                                route.parseEndpoints(leg);
                            }
                        }
                    }
                    // A route that ends with no points falls through to the logging and error path
                    // below.
                    if (!CommonUtils.isEmptyCollection(route.polyline.getPoints())) {
                        if (!route.parseDistanceAndDuration(overview) && legs.length() == 1) {
                            // Fall back to the only leg
                            route.parseDistanceAndDuration(legs.optJSONObject(0));
                        }
                        return route;
                    }
                }
            }
        }

        // The log distinguishes an OK status with unusable content from a non-OK status.
        if (!empty) {
            CommonUtils.logError(this, "%s: %s", ok ? "Malformed data" : "Non-OK result", json);
        } else {
            CommonUtils.logError(this, "Empty response");
        }

        if (!isCancelled()) {
            // The error is recorded with setError, so the listener receives it via onRequestError.
            setError(TaskError.LOAD_ERROR);
        }
        return null;
    }

    protected JSONObject fetchDirections(Pair<LatLng, LatLng> input) {
        Map<String, String> params = new HashMap<>();
        // Each point is joined as latitude,longitude, e.g. 55.75,37.62; language follows the app
        // locale while units and region stay fixed.
        params.put("origin", input.first.latitude + "," + input.first.longitude);
        params.put("destination", input.second.latitude + "," + input.second.longitude);
        params.put("key", apiKey);
        params.put("mode", "walking");
        params.put("language", AppInitializer.isRussian() ? "ru" : "en");
        params.put("units", "metric");
        params.put("region", "ru");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(directionsUrl + "?" + ApiHelper.encodeParams(params));
            // The connection is disconnected in finally whether execute returned or threw; a
            // failure is logged and yields null, which parseDirections reports as an empty
            // response.
            connection = ApiHelper.openConnection(url, "GET", 15, true);
            return ApiHelper.execute(connection);
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to retrieve directions");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * These overrides put the directions fetch and parse in place of the ApiRequest path for
     * fetchAndParse.
     */
    @Override
    protected Object parseResult(JSONObject result) {
        return parseDirections(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JSONObject fetchJson(Object input) {
        return fetchDirections((Pair<LatLng, LatLng>) input);
    }

}
