package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import static backend.CurrentApi.object;

/**
 * Stand-in for the Google Directions API (a server that can't be had here), in its JSON format:
 * status, routes[].legs[] with distance, duration, start and end locations and steps. The walking
 * route is computed from the two points: along the origin's parallel to the destination's meridian,
 * then along that meridian, at 5 km/h. Points more than 50 km apart have no walking route.
 */
public class Directions {

    private static final double WALKING_SPEED = 5000 / 3600.0;
    private static final double MAX_WALK = 50000;

    public static JSONObject route(Call call) {
        double[] from = point(call.param("origin")), to = point(call.param("destination"));
        if (from == null || to == null) {
            return object("status", "INVALID_REQUEST", "routes", new JSONArray(), "error_message", "origin and destination must be lat,lng");
        }
        if (Store.distance(from[0], from[1], to[0], to[1]) > MAX_WALK) {
            return object("status", "ZERO_RESULTS", "routes", new JSONArray());
        }
        boolean ru = "ru".equals(call.param("language"));
        double[] corner = {from[0], to[1]};
        JSONArray steps = new JSONArray();
        double total = 0;
        double[][] points = {from, corner, to};
        for (int i = 0; i < 2; i++) {
            double length = Store.distance(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
            if (length >= 1) {
                String direction = i == 0 ? (to[1] > from[1] ? (ru ? "на восток" : "east") : (ru ? "на запад" : "west"))
                        : (to[0] > from[0] ? (ru ? "на север" : "north") : (ru ? "на юг" : "south"));
                JSONObject step = object("travel_mode", "WALKING", "start_location", location(points[i]), "end_location", location(points[i + 1]),
                        "html_instructions", (ru ? "Идите " : "Head <b>") + direction + (ru ? "" : "</b>"));
                addDistance(step, length, ru);
                steps.put(step);
                total += length;
            }
        }
        JSONObject leg = object("start_location", location(from), "end_location", location(to), "steps", steps,
                "start_address", call.param("origin"), "end_address", call.param("destination"));
        addDistance(leg, total, ru);
        JSONObject route = object("summary", "", "legs", new JSONArray().put(leg), "warnings", new JSONArray(), "copyrights", "Backend stand-in");
        return object("status", "OK", "routes", new JSONArray().put(route));
    }

    private static void addDistance(JSONObject target, double metres, boolean ru) {
        long m = Math.round(metres);
        long seconds = Math.round(metres / WALKING_SPEED);
        Store.put(target, "distance", object("value", m, "text", m < 1000 ? m + (ru ? " м" : " m")
                : String.format(Locale.ROOT, "%.1f %s", m / 1000.0, ru ? "км" : "km")));
        Store.put(target, "duration", object("value", seconds, "text", Math.max(1, Math.round(seconds / 60.0)) + (ru ? " мин." : " mins")));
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
