// Stand-in for the Google Directions API (a server that can't be had here), in its JSON format with
// the fields the app reads: status, routes[].legs[] with distance and duration values, start and end
// locations and steps. The walking route is computed from the two points: along the origin's
// parallel to the destination's meridian, then along that meridian, at 5 km/h. Points more than
// 50 km apart have no walking route.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.CurrentApi.object;

public class Directions {

    private static final double WALKING_SPEED = 5000 / 3600.0;
    private static final double MAX_WALK = 50000;

    public static JSONObject route(Call call) {
        double[] from = point(call.param("origin")), to = point(call.param("destination"));
        if (from == null || to == null) {
            return object("status", "INVALID_REQUEST", "routes", new JSONArray());
        }
        if (Store.distance(from[0], from[1], to[0], to[1]) > MAX_WALK) {
            return object("status", "ZERO_RESULTS", "routes", new JSONArray());
        }
        double[] corner = {from[0], to[1]};
        JSONArray steps = new JSONArray();
        double total = 0;
        double[][] points = {from, corner, to};
        for (int i = 0; i < 2; i++) {
            double length = Store.distance(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
            if (length >= 1) {
                steps.put(measured(object("start_location", location(points[i]), "end_location", location(points[i + 1])), length));
                total += length;
            }
        }
        JSONObject leg = measured(object("start_location", location(from), "end_location", location(to), "steps", steps), total);
        return object("status", "OK", "routes", new JSONArray().put(object("legs", new JSONArray().put(leg))));
    }

    /** Adds the distance (m) and the walking time (s). */
    private static JSONObject measured(JSONObject target, double metres) {
        Store.put(target, "distance", object("value", Math.round(metres)));
        return Store.put(target, "duration", object("value", Math.round(metres / WALKING_SPEED)));
    }

    private static JSONObject location(double[] point) {
        return object("lat", point[0], "lng", point[1]);
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] point(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
