// Stand-in for the app's backend server (it can't be had here): the data it works on. A fresh copy
// of stubs/backend/data.json is held in memory per server start; every table is a JSON array of
// rows, and the API classes read and change them under the store's lock.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Store {

    /** Social network codes of the app's SocialNetwork enum. */
    public static final int YELL = 0, FACEBOOK = 1, VKONTAKTE = 2;

    private final JSONObject data;
    private final String baseUrl;

    Store(JSONObject data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
    }

    /** The rows of a table; a missing table is created empty. */
    public JSONArray table(String name) {
        JSONArray rows = data.optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            put(data, name, rows);
        }
        return rows;
    }

    public List<JSONObject> rows(String table) {
        JSONArray rows = table(table);
        List<JSONObject> result = new ArrayList<>(rows.length());
        for (int i = 0; i < rows.length(); i++) {
            result.add(rows.optJSONObject(i));
        }
        return result;
    }

    public List<JSONObject> where(String table, String key, long value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (row.optLong(key) == value) {
                result.add(row);
            }
        }
        return result;
    }

    public JSONObject find(String table, long id) {
        if (id > 0) {
            for (JSONObject row : rows(table)) {
                if (row.optLong("id") == id) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Adds a row under the next free id and returns it. */
    public JSONObject insert(String table, JSONObject row) {
        long id = 0;
        for (JSONObject r : rows(table)) {
            id = Math.max(id, r.optLong("id"));
        }
        put(row, "id", id + 1);
        table(table).put(row);
        return row;
    }

    public void remove(String table, JSONObject row) {
        JSONArray rows = table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.opt(i) == row) {
                rows.remove(i);
            }
        }
    }

    /** Newest first, by "added" and then by id. */
    public static void sortNewest(List<JSONObject> rows) {
        rows.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("added"))
                .thenComparingLong(r -> r.optLong("id")).reversed());
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The public URL of a file the server keeps (uploads and placeholder art). */
    public String fileUrl(String file) {
        return isBlank(file) ? null : baseUrl + "/files/" + file;
    }

    public String absoluteUrl(String path) {
        return isBlank(path) || path.startsWith("http") ? path : baseUrl + path;
    }

    // ---- users and authentication

    public JSONObject userByEmail(String email) {
        for (JSONObject user : rows("users")) {
            if (!isBlank(email) && email.trim().equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject socialAccount(int network, String extId) {
        for (JSONObject account : rows("social_accounts")) {
            if (account.optInt("network") == network && account.optString("ext_id").equals(extId)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The user that a principal (network code followed by e-mail or external id) and credential
     * (password or access token) name, or null when they don't match.
     */
    public JSONObject authenticate(String principal, String credential) {
        if (isBlank(principal) || credential == null || !Character.isDigit(principal.charAt(0))) {
            return null;
        }
        int network = principal.charAt(0) - '0';
        String identity = principal.substring(1);
        if (network == YELL) {
            JSONObject user = userByEmail(identity);
            return user != null && credential.equals(user.optString("password")) ? user : null;
        }
        JSONObject account = socialAccount(network, identity);
        return account != null && credential.equals(account.optString("token")) ? find("users", account.optLong("user_id")) : null;
    }

    public boolean follows(long followerId, long userId) {
        for (JSONObject f : where("follows", "follower_id", followerId)) {
            if (f.optLong("user_id") == userId) {
                return true;
            }
        }
        return false;
    }

    /** Names of the app's push message strings (ru_yell_push_&lt;name&gt;), by push type. */
    private static final String[] PUSH_NAMES = {null, null, "follower", "joined", "prize", "friend_checkin", "friend_photo",
            "app_update", null, "new_contest", null, "friend_review", "review_response", "checkin_nearby", "photo_nearby", "review_nearby"};
    /** The push extra that names what a push of each type refers to (ru.yell.&lt;key&gt;). */
    private static final String[] PUSH_REFS = {null, null, "fid", "fid", null, "cid", "pfid", "nid", null, "nid", null, "rid", "rid",
            "cid", "pfid", "rid"};

    /**
     * Adds a notification for one user (0: for everyone) and queues its GCM message, the values of
     * its message string in args, for each device of that user registered for the type.
     */
    public void notify(long userId, int type, long ref, String message, String image, String... args) {
        if (userId < 0) {
            return;
        }
        JSONObject n = new JSONObject();
        put(n, "user_id", userId);
        put(n, "type", type);
        put(n, "ref", ref);
        put(n, "added", now());
        put(n, "message", message);
        put(n, "image", image);
        insert("notifications", n);
        for (JSONObject device : rows("devices")) {
            if ((userId == 0 || device.optLong("user_id") == userId) && ("," + device.optString("types") + ",").contains("," + type + ",")) {
                JSONObject data = new JSONObject();
                put(data, "ru.yell.push_notification_type", String.valueOf(type));
                put(data, "ru.yell.message_resource_id", "push_" + PUSH_NAMES[type]);
                put(data, "ru.yell.message_format_values", args.length > 0 ? new JSONArray(Arrays.asList(args)).toString() : null);
                if (PUSH_REFS[type] != null) {
                    put(data, "ru.yell." + PUSH_REFS[type], String.valueOf(ref));
                }
                JSONObject gcm = new JSONObject();
                put(gcm, "to", device.optString("token"));
                put(gcm, "data", data);
                insert("gcm_messages", gcm);
            }
        }
    }

    /** Notifies every follower of a user. */
    public void notifyFollowers(long userId, int type, long ref, String message, String image, String... args) {
        for (JSONObject f : where("follows", "user_id", userId)) {
            notify(f.optLong("follower_id"), type, ref, message, image, args);
        }
    }

    // ---- companies

    public List<JSONObject> reviewsOf(JSONObject company) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject r : where("reviews", "company_id", company.optLong("id"))) {
            if (r.optBoolean("published", true)) {
                result.add(r);
            }
        }
        sortNewest(result);
        return result;
    }

    /** The mean score of the company's reviews, 0 without any. */
    public double score(JSONObject company) {
        List<JSONObject> reviews = reviewsOf(company);
        double sum = 0;
        for (JSONObject r : reviews) {
            sum += r.optInt("score");
        }
        return reviews.isEmpty() ? 0 : Math.round(sum * 10 / reviews.size()) / 10.0;
    }

    public JSONObject mainCategory(JSONObject company) {
        JSONArray ids = company.optJSONArray("category_ids");
        return ids == null ? null : find("categories", ids.optLong(0));
    }

    /** True when the company is in the category or in one of its sub-categories. */
    public boolean inCategory(JSONObject company, long categoryId) {
        JSONArray ids = company.optJSONArray("category_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject c = find("categories", ids.optLong(i)); c != null; c = find("categories", c.optLong("parent_id"))) {
                if (c.optLong("id") == categoryId) {
                    return true;
                }
            }
        }
        return false;
    }

    public String slug(JSONObject company) {
        String en = company.optJSONObject("name").optString("en");
        return en.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** The company's public page: /edition/com/slug_id/ (the app's deep links read the id after "_"). */
    public String companyLink(JSONObject company) {
        JSONObject edition = find("editions", company.optLong("edition_id"));
        return baseUrl + "/" + (edition == null ? "all" : edition.optString("url_name")) + "/com/" + slug(company) + "_" + company.optLong("id") + "/";
    }

    public JSONObject latestPhoto(String key, long id) {
        List<JSONObject> photos = where("photos", key, id);
        sortNewest(photos);
        return photos.isEmpty() ? null : photos.get(0);
    }

    /** The edition whose centre is nearest to a point. */
    public JSONObject nearestEdition(double lat, double lon) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject e : rows("editions")) {
            JSONObject wgs = e.optJSONObject("wgs");
            double d = distance(lat, lon, wgs.optDouble("lat"), wgs.optDouble("lon"));
            if (d < bestDistance) {
                bestDistance = d;
                best = e;
            }
        }
        return best;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower-cased text of the localized values of an object such as {ru, en}. */
    public static String text(Object value) {
        if (value instanceof JSONObject) {
            StringBuilder b = new StringBuilder();
            JSONObject o = (JSONObject) value;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                b.append(' ').append(o.optString(it.next()));
            }
            return b.toString().toLowerCase(Locale.ROOT);
        }
        return value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
    }

    /** True when every word of the query appears in the text. */
    public static boolean matches(String text, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,.]+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean contains(JSONArray array, long value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }
}
