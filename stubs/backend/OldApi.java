// Stand-in for the app's backend server, older protocol (YellActivity): POST /rest/<path>
// with the paths of rest/ApiMethod, form or multipart fields, on the same data as
// CurrentApi. The user comes from fields in the body: token (the session token that
// user/auth hands out), or user_name + password, or user_service + user_ext_id + ext_tkn.
// Answers {count, list}, objects and {errors: [...]} in the older field names (camelCase counts,
// reviews with "object", times of reviews, comments, check-ins and birthdays in milliseconds).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.CurrentApi.PAGE;
import static backend.CurrentApi.list;
import static backend.CurrentApi.object;
import static backend.CurrentApi.page;
import static backend.CurrentApi.require;
import static backend.CurrentApi.requireText;
import static backend.Store.put;

public class OldApi {

    /** Feed item types of the older app: review, check-in, new follower (the last one assumed). */
    private static final int FEED_REVIEW = 1, FEED_CHECKIN = 2, FEED_FOLLOWER = 3;
    /** How near (metres) "nearby" lists and reverse geocoding reach. */
    private static final double NEARBY = 5000, ADDRESS_NEAR = 500;

    private final Store store;
    private final CurrentApi current;

    public OldApi(Store store) {
        this.store = store;
        this.current = new CurrentApi(store);
    }

    /** Answers one call, or returns null for a path this protocol doesn't have. */
    public JSONObject handle(String path, Call call) {
        call.user = credentials(call);
        switch (path) {
            case "company/search": return companySearch(call);
            case "company/get": return companyGet(call);
            case "company/hot": return companyHot(call);
            case "company/add": return companyAdd(call);
            case "company/feedback": return companyFeedback(call);
            case "review/search": return reviewSearch(call);
            case "review/add": return reviewAdd(call);
            case "review/friends": return friendsFeed(call);
            case "rubrics/top": return rubrics(0, false);
            case "rubrics/tree": return rubrics(0, true);
            case "rubrics/sub": return rubrics(require(store.find("categories", call.longParam("id")), "No such rubric").optLong("id"), true);
            case "photo/add": return photoAdd(call);
            case "photo/search": return photoSearch(call);
            case "geo/address": return geoAddress(call);
            case "checkin/search": return checkinSearch(call);
            case "checkin/my": return checkins(call, store.where("checkins", "user_id", CurrentApi.requireUser(call).optLong("id")));
            case "checkin/feed": return checkinFeed(call);
            case "checkin/add": return checkinAdd(call);
            case "event/search": return eventSearch(call);
            case "event/get": return event(require(store.find("events", call.longParam("id")), "No such event"), call);
            case "event/comments": return eventComments(call);
            case "event/addcomment": return eventAddComment(call);
            case "forum/all": return forums(call);
            case "forum/category": return threads(call, store.where("forum_threads", "forum_id", require(store.find("forums", call.longParam("id")), "No such forum").optLong("id")));
            case "forum/allthreads": return threads(call, store.rows("forum_threads"));
            case "forum/my": return threads(call, myThreads(CurrentApi.requireUser(call)));
            case "forum/thread": return thread(call);
            case "forum/addcomment": return forumAddComment(call);
            case "user/auth": return userAuth(call);
            case "user/me": return myProfile(call);
            case "user/get": return profile(require(store.find("users", call.longParam("id")), "No such user"), call);
            case "user/edit": return userEdit(call);
            case "friends/follow": return follow(call, true);
            case "friends/unfollow": return follow(call, false);
            case "friends/my": return friends(call, "follower_id", "user_id");
            case "friends/followers": return friends(call, "user_id", "follower_id");
            case "stats/company": return stats(call);
            case "messages/my": return conversations(call);
            case "messages/get": return conversation(call);
            case "messages/send": return sendMessage(call);
            default: return null;
        }
    }

    // ---- users and credentials

    JSONObject credentials(Call call) {
        if (call.has("token")) {
            for (JSONObject s : store.rows("sessions")) {
                if (s.optString("token").equals(call.param("token"))) {
                    return store.find("users", s.optLong("user_id"));
                }
            }
            return null;
        }
        if (call.has("user_ext_id") && call.has("ext_tkn")) {
            return store.authenticate(call.param("user_service") + call.param("user_ext_id"), call.param("ext_tkn"));
        }
        return call.has("user_name") ? store.authenticate("0" + call.param("user_name"), call.params.get("password")) : null;
    }

    JSONObject userAuth(Call call) {
        JSONObject user;
        boolean created = false;
        int service = call.intParam("user_service", 0);
        if (service == Store.YELL) {
            String email = requireText(call, "user_name", "Enter your e-mail");
            String password = requireText(call, "password", "Enter your password");
            created = "1".equals(call.param("newuser"));
            user = current.emailUser(email, password, created);
            if (user == null) {
                return object("no_user", true, "user_name", email);
            }
        } else {
            user = call.user;
            if (user == null) {
                throw Call.fail("The social network did not confirm this account");
            }
        }
        JSONObject session = store.insert("sessions", object("user_id", user.optLong("id"), "token", UUID.randomUUID().toString(), "added", Store.now()));
        JSONObject result = user(user);
        put(result, "token", session.optString("token"));
        put(result, "user_service", service);
        put(result, "user_name", user.optString("email", null));
        put(result, "user_ext_id", call.param("user_ext_id"));
        put(result, "is_new_user", created);
        return result;
    }

    /** A user as the older app reads one: gender 1 is a woman (stored 2, as the current protocol has it). */
    JSONObject user(JSONObject u) {
        String avatar = store.fileUrl(u.optString("avatar", null));
        return object("id", u.optLong("id"), "name", u.optString("name"), "avatar", avatar, "avatar_big", avatar,
                "elite", u.optBoolean("elite"), "elite_vip", u.optBoolean("elite_vip"), "edition_id", u.optLong("edition_id"),
                "gender", u.optInt("gender") == 2 ? 1 : 0);
    }

    JSONObject userById(long id) {
        JSONObject u = store.find("users", id);
        return u == null ? null : user(u);
    }

    JSONObject profile(JSONObject u, Call call) {
        long id = u.optLong("id");
        JSONObject p = user(u);
        List<JSONObject> reviews = store.where("reviews", "user_id", id);
        put(p, "checkins_count", store.where("checkins", "user_id", id).size());
        put(p, "reviews_count", reviews.size());
        put(p, "photos_count", store.where("photos", "user_id", id).size());
        put(p, "is_friend", call.user != null && store.follows(call.user.optLong("id"), id));
        put(p, "motto", u.optString("slogan"));
        put(p, "num_followers", store.where("follows", "user_id", id).size());
        put(p, "num_following", store.where("follows", "follower_id", id).size());
        put(p, "badges", badges(u, reviews));
        return p;
    }

    /** Badges: five levels each of reviews, photos and reviews others found useful; the categories reviewed. */
    JSONObject badges(JSONObject u, List<JSONObject> reviews) {
        int photos = store.where("photos", "user_id", u.optLong("id")).size();
        JSONArray reviewBadges = new JSONArray(), photoBadges = new JSONArray(), best = new JSONArray(), categories = new JSONArray();
        int useful = 0;
        for (JSONObject r : reviews) {
            useful += r.optJSONArray("voters") != null && r.optJSONArray("voters").length() > 0 ? 1 : 0;
        }
        for (int n : new int[] {1, 5, 10, 25, 50}) {
            reviewBadges.put(object("category_id", 0, "name", n + (n == 1 ? " review" : " reviews"), "active", reviews.size() >= n));
            photoBadges.put(object("category_id", 0, "name", n + (n == 1 ? " photo" : " photos"), "active", photos >= n));
            best.put(object("category_id", 0, "name", n + (n == 1 ? " useful review" : " useful reviews"), "active", useful >= n));
        }
        Map<Long, JSONObject> reviewed = new LinkedHashMap<>();
        for (JSONObject r : reviews) {
            JSONObject company = store.find("companies", r.optLong("company_id"));
            JSONObject category = company == null ? null : store.mainCategory(company);
            if (category != null && category.optLong("parent_id") > 0) {
                category = store.find("categories", category.optLong("parent_id"));
            }
            if (category != null) {
                reviewed.put(category.optLong("id"), category);
            }
        }
        for (JSONObject c : reviewed.values()) {
            categories.put(object("category_id", c.optLong("id"), "name", c.optJSONObject("name").optString("ru"), "active", true));
        }
        return object("reviews", reviewBadges, "photos", photoBadges, "best", best, "categories", categories);
    }

    JSONObject myProfile(Call call) {
        JSONObject u = CurrentApi.requireUser(call);
        long id = u.optLong("id");
        JSONObject p = profile(u, call);
        List<JSONObject> reviews = store.where("reviews", "user_id", id);
        int week = 0, first = 0;
        for (JSONObject r : reviews) {
            week += r.optLong("added") > Store.now() - 7 * 86400 ? 1 : 0;
            boolean isFirst = true;
            for (JSONObject other : store.where("reviews", "company_id", r.optLong("company_id"))) {
                isFirst &= other.optLong("added") >= r.optLong("added");
            }
            first += isFirst ? 1 : 0;
        }
        int position = 1;
        for (JSONObject other : store.rows("users")) {
            position += store.where("reviews", "user_id", other.optLong("id")).size() > reviews.size() ? 1 : 0;
        }
        put(p, "email", u.optString("email", null));
        put(p, "phone", u.optString("phone", null));
        put(p, "birthday", u.optLong("birthday") * 1000);
        put(p, "num_reviews_week", week);
        put(p, "num_reviews_first", first);
        put(p, "position", position);
        return p;
    }

    JSONObject userEdit(Call call) {
        JSONObject u = CurrentApi.requireUser(call);
        put(u, "name", requireText(call, "name", "Enter your name"));
        for (String key : new String[] {"email", "phone", "slogan"}) {
            if (call.has(key)) {
                put(u, key, call.param(key));
            }
        }
        if (call.has("birthday")) {
            put(u, "birthday", call.longParam("birthday") / 1000);
        }
        if (call.has("edition_id")) {
            put(u, "edition_id", call.longParam("edition_id"));
        }
        if (call.has("gender")) {
            put(u, "gender", "f".equals(call.param("gender")) ? 2 : 1);
        }
        return myProfile(call);
    }

    JSONObject follow(Call call, boolean follow) {
        current.follow(call, follow);
        JSONObject result = user(store.find("users", call.longParam("id")));
        put(result, follow ? "friend" : "nonfriend", true);
        return result;
    }

    JSONObject friends(Call call, String key, String otherKey) {
        JSONObject u = CurrentApi.requireUser(call);
        JSONArray list = new JSONArray();
        for (JSONObject f : store.where("follows", key, u.optLong("id"))) {
            JSONObject other = store.find("users", f.optLong(otherKey));
            if (other != null) {
                list.put(profile(other, call));
            }
        }
        return list(list.length(), list);
    }

    // ---- companies and rubrics

    JSONObject company(JSONObject c, Call call, double[] origin) {
        long id = c.optLong("id");
        JSONObject edition = store.find("editions", c.optLong("edition_id"));
        JSONObject o = object("id", id, "name", c.optJSONObject("name"), "city", edition == null ? null : edition.optJSONObject("name"),
                "address", c.optJSONObject("address"), "wgs", c.optJSONObject("wgs"), "category_ids", c.optJSONArray("category_ids"),
                "score", store.score(c), "reviewCount", store.reviewsOf(c).size(), "photoCount", store.where("photos", "company_id", id).size(),
                "approved", !c.optBoolean("is_closed") && c.optBoolean("approved", true), "edition_id", c.optLong("edition_id"));
        JSONObject last = store.latestPhoto("company_id", id);
        if (last != null) {
            put(o, "lastPhoto", photo(last));
        }
        if (origin != null) {
            put(o, "distance", (int) Math.round(CurrentApi.distanceTo(c, origin)));
        }
        boolean checkedIn = false;
        for (JSONObject ch : store.where("checkins", "company_id", id)) {
            checkedIn |= call.user != null && ch.optLong("user_id") == call.user.optLong("id");
        }
        put(o, "checked_in", checkedIn);
        return o;
    }

    JSONObject companyDetailed(JSONObject c, Call call) {
        JSONObject o = company(c, call, null);
        put(o, "phones", c.optJSONArray("phones"));
        JSONArray categories = new JSONArray();
        JSONArray ids = c.optJSONArray("category_ids");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject cat = store.find("categories", ids.optLong(i));
            if (cat != null) {
                categories.put(object("id", cat.optLong("id"), "parent_id", cat.optLong("parent_id"), "name", cat.optJSONObject("name")));
            }
        }
        put(o, "categories", categories);
        JSONArray opinions = new JSONArray();
        for (JSONObject r : store.reviewsOf(c)) {
            opinions.put(object("text", r.optString("text"), "user", userById(r.optLong("user_id")), "words", new JSONArray()));
        }
        put(o, "opinions", opinions);
        List<JSONObject> photos = store.where("photos", "company_id", c.optLong("id"));
        Store.sortNewest(photos);
        JSONArray list = new JSONArray();
        for (JSONObject p : photos) {
            list.put(photo(p));
        }
        put(o, "photos", list);
        put(o, "description", c.optJSONObject("description"));
        put(o, "url", c.optString("url", null));
        put(o, "link", store.companyLink(c));
        return o;
    }

    JSONObject photo(JSONObject p) {
        JSONObject company = store.find("companies", p.optLong("company_id"));
        String url = store.fileUrl(p.optString("file"));
        return object("id", p.optLong("id"), "photo", url, "preview", url, "desc", p.optString("desc"),
                "title", company == null ? null : company.optJSONObject("name").optString("ru"), "targetid", p.optLong("company_id"));
    }

    JSONObject rubric(JSONObject c, boolean withSubs) {
        JSONObject o = object("id", c.optLong("id"), "name", c.optJSONObject("name"));
        if (c.optLong("parent_id") > 0) {
            put(o, "parent", c.optLong("parent_id"));
        }
        if (withSubs) {
            JSONArray subs = new JSONArray();
            for (JSONObject sub : store.where("categories", "parent_id", c.optLong("id"))) {
                subs.put(rubric(sub, true));
            }
            if (subs.length() > 0) {
                put(o, "rubrics", subs);
            }
        }
        return o;
    }

    /** The rubrics under a parent (0: the top ones); the tree and sub calls nest their children. */
    JSONObject rubrics(long parentId, boolean withSubs) {
        JSONArray list = new JSONArray();
        for (JSONObject c : store.where("categories", "parent_id", parentId)) {
            list.put(rubric(c, withSubs));
        }
        return list(list.length(), list);
    }

    /**
     * Text (what) and rubric search in the city (forcity=1 or no location) or near lat/lon
     * (within 5 km), or inside a map region (lat1/lon1 one corner, lat2/lon2 the other).
     */
    JSONObject companySearch(Call call) {
        if (!call.has("what") && call.longParam("rubric_id") <= 0) {
            throw Call.fail("Enter what to search for");
        }
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        double[] origin = Double.isNaN(lat) || Double.isNaN(lon) ? null : new double[] {lat, lon};
        boolean region = !Double.isNaN(call.doubleParam("lat1")) && !Double.isNaN(call.doubleParam("lat2"));
        boolean forCity = "1".equals(call.param("forcity")) || origin == null;
        JSONObject edition = current.edition(call);
        Call search = new Call("company/search", call.headers);
        search.user = call.user;
        for (String key : new String[] {"what", "lat1", "lon1", "lat2", "lon2"}) {
            if (call.has(key)) {
                search.params.put(key, call.param(key));
            }
        }
        if (call.longParam("rubric_id") > 0) {
            search.params.put("category_id", call.param("rubric_id"));
        }
        if (!region && forCity && edition != null) {
            search.params.put("edition_id", "" + edition.optLong("id"));
        } else if (!region && origin != null) {
            search.params.put("lat", "" + lat);
            search.params.put("lon", "" + lon);
            search.params.put("distance", "" + NEARBY);
            search.params.put("sortby_distance", "1");
        }
        search.params.put("skip", "0");
        search.params.put("max", "1000");
        JSONArray found = current.search(search).optJSONArray("list");
        List<JSONObject> companies = new ArrayList<>();
        for (int i = 0; i < found.length(); i++) {
            companies.add(store.find("companies", found.optJSONObject(i).optLong("id")));
        }
        JSONObject result = companyList(companies, call, origin);
        put(result, "what", call.param("what"));
        put(result, "forcity", forCity);
        put(result, "edition", edition == null ? 0 : edition.optLong("id"));
        JSONObject rubric = store.find("categories", call.longParam("rubric_id"));
        if (rubric != null) {
            put(result, "category", rubric(rubric, true));
        }
        if (origin != null) {
            put(result, "wgs", object("lat", lat, "lon", lon));
            put(result, "distance", forCity ? 0 : NEARBY);
        }
        return result;
    }

    JSONObject companyList(List<JSONObject> companies, Call call, double[] origin) {
        JSONArray list = new JSONArray();
        for (JSONObject c : page(companies, call.intParam("skip", 0), call.intParam("max", PAGE))) {
            list.put(company(c, call, origin));
        }
        return list(companies.size(), list);
    }

    /** One company in full by id, or a list of companies by ids (comma-separated). */
    JSONObject companyGet(Call call) {
        if (call.params.containsKey("ids")) {
            List<JSONObject> companies = new ArrayList<>();
            for (String id : call.param("ids").split(",")) {
                JSONObject c = store.find("companies", CurrentApi.parseLong(id));
                if (c != null) {
                    companies.add(c);
                }
            }
            return companyList(companies, call, null);
        }
        return companyDetailed(require(store.find("companies", call.longParam("id")), "No such company"), call);
    }

    /** Places of the edition with the most check-ins and reviews, latest activity first. */
    JSONObject companyHot(Call call) {
        JSONObject edition = current.edition(call);
        Map<Long, long[]> activity = new HashMap<>();
        for (String table : new String[] {"checkins", "reviews"}) {
            for (JSONObject row : store.rows(table)) {
                long[] a = activity.computeIfAbsent(row.optLong("company_id"), k -> new long[2]);
                a[0]++;
                a[1] = Math.max(a[1], row.optLong("added"));
            }
        }
        List<JSONObject> hot = new ArrayList<>();
        for (JSONObject c : store.rows("companies")) {
            if (activity.containsKey(c.optLong("id")) && !c.optBoolean("is_closed") && (edition == null || c.optLong("edition_id") == edition.optLong("id"))) {
                hot.add(c);
            }
        }
        hot.sort(Comparator.comparingLong((JSONObject c) -> -activity.get(c.optLong("id"))[0]).thenComparingLong(c -> -activity.get(c.optLong("id"))[1]));
        JSONObject result = companyList(hot, call, null);
        put(result, "edition", edition == null ? 0 : edition.optLong("id"));
        return result;
    }

    /** A new company waits for approval; it is found by search at once, marked not approved. */
    JSONObject companyAdd(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        String name = requireText(call, "company_name", "Enter the company name");
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw Call.fail("Show the company on the map");
        }
        JSONObject edition = call.longParam("edition_id") > 0 ? store.find("editions", call.longParam("edition_id")) : store.nearestEdition(lat, lon);
        String address = call.has("address") ? call.param("address") : addressText(call.longParam("address_id"));
        JSONObject c = store.insert("companies", object("edition_id", edition.optLong("id"), "category_ids", new JSONArray(),
                "name", object("ru", name, "en", name), "address", object("ru", address, "en", address),
                "wgs", object("lat", lat, "lon", lon), "phones", call.has("phone") ? new JSONArray().put(call.param("phone")) : new JSONArray(),
                "url", call.param("website"), "email", call.param("email"), "description", object("ru", call.param("desc"), "en", call.param("desc")),
                "approved", false, "added_by", user.optLong("id"), "customfield_values", new JSONArray()));
        return object("success", true, "id", c.optLong("id"), "approved", false);
    }

    String addressText(long addressId) {
        JSONObject c = store.find("companies", addressId);
        return c == null ? "" : c.optJSONObject("address").optString("ru");
    }

    JSONObject companyFeedback(Call call) {
        JSONObject c = require(store.find("companies", call.longParam("id")), "No such company");
        JSONObject feedback = object("company_id", c.optLong("id"), "user_id", call.user == null ? 0 : call.user.optLong("id"), "added", Store.now());
        for (String key : new String[] {"closed", "address", "fax", "comment", "sender_name", "company_name", "phone", "email", "website", "desc", "lat", "lon"}) {
            if (call.has(key)) {
                put(feedback, key, call.param(key));
            }
        }
        if (feedback.length() <= 3) {
            throw Call.fail("Tell us what is wrong");
        }
        store.insert("feedback", feedback);
        return object("success", true);
    }

    /** Known addresses and metro stations near a point, nearest first. */
    JSONObject geoAddress(Call call) {
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw Call.fail("No point given");
        }
        double[] point = {lat, lon};
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject c : store.rows("companies")) {
            if (CurrentApi.distanceTo(c, point) <= ADDRESS_NEAR && !Store.isBlank(c.optJSONObject("address").optString("ru"))) {
                near.add(c);
            }
        }
        near.sort(Comparator.comparingDouble(c -> CurrentApi.distanceTo(c, point)));
        JSONArray addresses = new JSONArray(), metros = new JSONArray();
        for (JSONObject c : near) {
            addresses.put(object("address_id", c.optLong("id"), "address_text", c.optJSONObject("address").optString("ru")));
        }
        List<JSONObject> stations = new ArrayList<>();
        for (JSONObject m : store.rows("metros")) {
            if ("metro".equals(m.optString("type")) && CurrentApi.distanceTo(m, point) <= NEARBY) {
                stations.add(m);
            }
        }
        stations.sort(Comparator.comparingDouble(m -> CurrentApi.distanceTo(m, point)));
        for (JSONObject m : stations) {
            metros.put(object("id", m.optLong("id"), "name", m.optJSONObject("name").optString("ru"), "distance", Math.round(CurrentApi.distanceTo(m, point))));
        }
        return object("addresses", addresses, "metros", metros);
    }

    // ---- reviews, photos, check-ins

    JSONObject review(JSONObject r, boolean extended) {
        long id = r.optLong("id");
        JSONArray voters = r.optJSONArray("voters");
        JSONObject o = object("id", id, "added", r.optLong("added") * 1000, "score", r.optInt("score"), "topic", r.optString("topic", null),
                "text", r.optString("text"), "useful_count", voters == null ? 0 : voters.length(),
                "user", userById(r.optLong("user_id")));
        JSONObject c = store.find("companies", r.optLong("company_id"));
        if (c != null) {
            put(o, "object", target(c));
        }
        if (extended) {
            JSONArray photos = new JSONArray();
            for (JSONObject p : store.where("photos", "review_id", id)) {
                photos.put(photo(p));
            }
            put(o, "photos", list(photos.length(), photos));
            put(o, "published", r.optBoolean("published", true));
            put(o, "link", c == null ? null : store.companyLink(c) + "#review-" + id);
        }
        return o;
    }

    /** A review's or check-in's company, as the older feed items read it. */
    JSONObject target(JSONObject c) {
        JSONObject category = store.mainCategory(c);
        JSONObject o = object("id", c.optLong("id"), "name", c.optJSONObject("name"), "category_ids", c.optJSONArray("category_ids"),
                "type", object("about", category == null ? "" : category.optJSONObject("name").optString("ru")));
        JSONObject last = store.latestPhoto("company_id", c.optLong("id"));
        if (last != null) {
            put(o, "lastPhoto", photo(last));
        }
        return o;
    }

    /** Reviews of a company (type_id=1, object_id) or of a user (user_id), newest first. */
    JSONObject reviewSearch(Call call) {
        List<JSONObject> reviews;
        if (call.has("user_id")) {
            reviews = store.where("reviews", "user_id", call.longParam("user_id"));
            Store.sortNewest(reviews);
        } else {
            reviews = store.reviewsOf(require(store.find("companies", call.longParam("object_id")), "No such company"));
        }
        JSONArray list = new JSONArray();
        for (JSONObject r : page(reviews, call.intParam("skip", 0), call.intParam("max", PAGE))) {
            list.put(review(r, false));
        }
        return list(reviews.size(), list);
    }

    JSONObject reviewAdd(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        JSONObject company = require(store.find("companies", call.longParam("object_id")), "No such company");
        return review(current.addReview(call, user, company, true, call.param("topic")), true);
    }

    JSONObject photoAdd(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        JSONObject company = require(store.find("companies", call.longParam("id")), "No such company");
        List<JSONObject> saved = current.addPhotos(call, user, company);
        return object("target", "company", "id", company.optLong("id"), "user_id", user.optLong("id"), "company_id", company.optLong("id"),
                "company_name", company.optJSONObject("name").optString("ru"), "photos_added", saved.size());
    }

    /** A user's photos (target=user) or a company's (target=company). */
    JSONObject photoSearch(Call call) {
        String key = "company".equals(call.param("target")) ? "company_id" : "user_id";
        List<JSONObject> photos = store.where("photos", key, call.longParam("id"));
        Store.sortNewest(photos);
        JSONArray list = new JSONArray();
        for (JSONObject p : page(photos, call.intParam("skip", 0), call.intParam("max", 100))) {
            list.put(photo(p));
        }
        return list(photos.size(), list);
    }

    /** Places near the user to check in at, nearest first. */
    JSONObject checkinSearch(Call call) {
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        List<JSONObject> near = new ArrayList<>();
        JSONObject edition = current.edition(call);
        double[] origin = Double.isNaN(lat) || Double.isNaN(lon) ? null : new double[] {lat, lon};
        for (JSONObject c : store.rows("companies")) {
            if (!c.optBoolean("is_closed") && (origin != null ? CurrentApi.distanceTo(c, origin) <= NEARBY
                    : edition != null && c.optLong("edition_id") == edition.optLong("id"))) {
                near.add(c);
            }
        }
        if (origin != null) {
            near.sort(Comparator.comparingDouble(c -> CurrentApi.distanceTo(c, origin)));
        }
        return companyList(near, call, origin);
    }

    JSONObject checkin(JSONObject ch, Call call) {
        JSONObject c = store.find("companies", ch.optLong("company_id"));
        JSONObject company = c == null ? null : company(c, call, null);
        if (company != null) {
            put(company, "checked_in", call.user != null && ch.optLong("user_id") == call.user.optLong("id"));
        }
        return object("id", ch.optLong("id"), "text", ch.optString("comment"), "comment", ch.optString("comment"),
                "added", ch.optLong("added") * 1000, "user", userById(ch.optLong("user_id")), "company", company);
    }

    JSONObject checkins(Call call, List<JSONObject> checkins) {
        Store.sortNewest(checkins);
        JSONArray list = new JSONArray();
        for (JSONObject ch : page(checkins, call.intParam("skip", 0), PAGE)) {
            list.put(checkin(ch, call));
        }
        return list(checkins.size(), list);
    }

    /** Check-ins of the user and of the people the user follows. */
    JSONObject checkinFeed(Call call) {
        long me = CurrentApi.requireUser(call).optLong("id");
        List<JSONObject> checkins = new ArrayList<>();
        for (JSONObject ch : store.rows("checkins")) {
            if (ch.optLong("user_id") == me || store.follows(me, ch.optLong("user_id"))) {
                checkins.add(ch);
            }
        }
        return checkins(call, checkins);
    }

    JSONObject checkinAdd(Call call) {
        JSONObject company = current.checkinAdd(call).optJSONObject("company");
        return object("success", true, "company_id", company.optLong("id"), "name", company.optJSONObject("name").optString("ru"),
                "link", company.optString("link"), "user", user(call.user));
    }

    /** Reviews, check-ins and new followers of the people the user follows, newest first, older than till. */
    JSONObject friendsFeed(Call call) {
        long me = CurrentApi.requireUser(call).optLong("id");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject r : store.rows("reviews")) {
            if (store.follows(me, r.optLong("user_id"))) {
                items.add(put(review(r, false), "feed_type", FEED_REVIEW));
            }
        }
        for (JSONObject ch : store.rows("checkins")) {
            JSONObject c = store.find("companies", ch.optLong("company_id"));
            if (store.follows(me, ch.optLong("user_id")) && c != null) {
                JSONObject company = target(c);
                put(company, "checked_in", false);
                items.add(object("feed_type", FEED_CHECKIN, "id", ch.optLong("id"), "added", ch.optLong("added") * 1000, "company", company,
                        "user", userById(ch.optLong("user_id"))));
            }
        }
        for (JSONObject f : store.where("follows", "user_id", me)) {
            items.add(object("feed_type", FEED_FOLLOWER, "id", f.optLong("follower_id"), "added", f.optLong("added") * 1000,
                    "user", userById(f.optLong("follower_id"))));
        }
        Store.sortNewest(items);
        long till = call.longParam("till") > 0 ? call.longParam("till") : items.isEmpty() ? Store.now() * 1000 : items.get(0).optLong("added");
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.optLong("added") <= till) {
                older.add(item);
            }
        }
        List<JSONObject> page = page(older, call.intParam("skip", 0), PAGE);
        JSONObject result = list(page.size(), new JSONArray(page));
        put(result, "till", till);
        return result;
    }

    // ---- events

    JSONObject eventSummary(JSONObject e) {
        JSONArray photos = new JSONArray();
        JSONArray ids = e.optJSONArray("photo_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = store.find("photos", ids.optLong(i));
            if (p != null) {
                photos.put(photo(p));
            }
        }
        return object("id", e.optLong("id"), "title", e.optString("title"), "time", e.optLong("time"), "editionid", e.optLong("edition_id"), "photos", photos);
    }

    /** Events of the edition (or of every edition), soonest first. */
    JSONObject eventSearch(Call call) {
        JSONObject edition = current.edition(call);
        List<JSONObject> events = edition == null ? store.rows("events") : store.where("events", "edition_id", edition.optLong("id"));
        events.sort(Comparator.comparingLong(e -> e.optLong("time")));
        JSONArray list = new JSONArray();
        for (JSONObject e : page(events, call.intParam("skip", 0), PAGE)) {
            list.put(eventSummary(e));
        }
        JSONObject result = list(events.size(), list);
        put(result, "edition_id", edition == null ? 0 : edition.optLong("id"));
        return result;
    }

    JSONObject event(JSONObject e, Call call) {
        JSONObject o = eventSummary(e);
        put(o, "price", e.optString("price", null));
        put(o, "web", e.optString("web", null));
        put(o, "how", e.optString("how", null));
        put(o, "numReviews", store.where("event_comments", "event_id", e.optLong("id")).size());
        JSONObject c = store.find("companies", e.optLong("company_id"));
        if (c != null) {
            put(o, "company", object("id", c.optLong("id"), "name_ru", c.optJSONObject("name").optString("ru")));
        }
        JSONArray categories = new JSONArray();
        JSONArray names = e.optJSONArray("categories");
        for (int i = 0; names != null && i < names.length(); i++) {
            categories.put(object("name_ru", names.optString(i)));
        }
        put(o, "eventCategory", categories);
        put(o, "stripped_text", e.optString("text"));
        return o;
    }

    JSONObject comment(JSONObject cm) {
        return object("id", cm.optLong("id"), "added", cm.optLong("added") * 1000, "text", cm.optString("text"), "user", userById(cm.optLong("user_id")));
    }

    JSONObject eventComments(Call call) {
        JSONObject e = require(store.find("events", call.longParam("id")), "No such event");
        List<JSONObject> comments = store.where("event_comments", "event_id", e.optLong("id"));
        comments.sort(Comparator.comparingLong(cm -> cm.optLong("added")));
        JSONArray list = new JSONArray();
        for (JSONObject cm : page(comments, call.intParam("skip", 0), PAGE)) {
            list.put(comment(cm));
        }
        return list(comments.size(), list);
    }

    JSONObject eventAddComment(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        JSONObject e = require(store.find("events", call.longParam("id")), "No such event");
        return comment(store.insert("event_comments", object("event_id", e.optLong("id"), "user_id", user.optLong("id"),
                "added", Store.now(), "text", requireText(call, "text", "Write a comment"))));
    }

    // ---- forums

    JSONObject forums(Call call) {
        long edition = call.longParam("edition_id");
        JSONArray list = new JSONArray();
        for (JSONObject f : store.rows("forums")) {
            if (edition <= 0 || f.optLong("edition_id") == edition) {
                list.put(object("id", f.optLong("id"), "name", f.optString("name")));
            }
        }
        return list(list.length(), list);
    }

    JSONObject threadSummary(JSONObject t) {
        return object("id", t.optLong("id"), "title", t.optString("title"), "starter", userById(t.optLong("user_id")),
                "replies", Math.max(0, store.where("forum_comments", "thread_id", t.optLong("id")).size() - 1));
    }

    /** Threads, latest activity first. */
    JSONObject threads(Call call, List<JSONObject> threads) {
        Map<Long, Long> latest = new HashMap<>();
        for (JSONObject t : threads) {
            long last = t.optLong("added");
            for (JSONObject cm : store.where("forum_comments", "thread_id", t.optLong("id"))) {
                last = Math.max(last, cm.optLong("added"));
            }
            latest.put(t.optLong("id"), last);
        }
        threads.sort(Comparator.comparingLong(t -> -latest.get(t.optLong("id"))));
        JSONArray list = new JSONArray();
        for (JSONObject t : threads) {
            list.put(threadSummary(t));
        }
        return object("id", call.longParam("id"), "threads", list);
    }

    List<JSONObject> myThreads(JSONObject user) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject t : store.rows("forum_threads")) {
            boolean mine = t.optLong("user_id") == user.optLong("id");
            for (JSONObject cm : store.where("forum_comments", "thread_id", t.optLong("id"))) {
                mine |= cm.optLong("user_id") == user.optLong("id");
            }
            if (mine) {
                result.add(t);
            }
        }
        return result;
    }

    JSONObject forumComment(JSONObject cm, Call call) {
        JSONObject o = comment(cm);
        put(o, "thread_id", cm.optLong("thread_id"));
        JSONArray companies = new JSONArray();
        JSONArray ids = cm.optJSONArray("company_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = store.find("companies", ids.optLong(i));
            if (c != null) {
                companies.put(company(c, call, null));
            }
        }
        put(o, "companies", companies);
        return o;
    }

    /** A thread with a page of its messages, oldest first. */
    JSONObject thread(Call call) {
        JSONObject t = require(store.find("forum_threads", call.longParam("id")), "No such thread");
        List<JSONObject> comments = store.where("forum_comments", "thread_id", t.optLong("id"));
        comments.sort(Comparator.comparingLong(cm -> cm.optLong("added")));
        JSONArray list = new JSONArray();
        for (JSONObject cm : page(comments, call.intParam("skip", 0), PAGE)) {
            list.put(forumComment(cm, call));
        }
        JSONObject result = threadSummary(t);
        put(result, "count", comments.size());
        put(result, "list", list);
        return result;
    }

    JSONObject forumAddComment(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        JSONObject t = require(store.find("forum_threads", call.longParam("thread_id")), "No such thread");
        JSONObject company = store.find("companies", call.longParam("company_id"));
        return forumComment(store.insert("forum_comments", object("thread_id", t.optLong("id"), "user_id", user.optLong("id"),
                "added", Store.now(), "text", requireText(call, "text", "Write a comment"),
                "company_ids", company == null ? null : new JSONArray().put(company.optLong("id")))), call);
    }

    // ---- statistics and messages

    JSONObject stats(Call call) {
        JSONObject c = require(store.find("companies", call.longParam("id")), "No such company");
        store.table("stats").put(object("company_id", c.optLong("id"), "action", requireText(call, "action", "No action"), "time", Store.now()));
        return object("success", true);
    }

    static long otherParty(JSONObject m, long me) {
        return m.optLong("from_id") == me ? m.optLong("to_id") : m.optLong("from_id");
    }

    /** A conversation is keyed by the smaller and the larger user id. */
    static long conversationId(long a, long b) {
        return Math.min(a, b) * 100000 + Math.max(a, b);
    }

    JSONObject message(JSONObject m) {
        return object("id", m.optLong("id"), "text", m.optString("text"), "added", m.optLong("added") * 1000, "user", userById(m.optLong("from_id")),
                "to", m.optLong("to_id"), "conversation_id", conversationId(m.optLong("from_id"), m.optLong("to_id")));
    }

    List<JSONObject> messagesOf(long me) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject m : store.rows("messages")) {
            if (m.optLong("from_id") == me || m.optLong("to_id") == me) {
                result.add(m);
            }
        }
        Store.sortNewest(result);
        return result;
    }

    /** The user's conversations: the latest message of each, with the other party as "user". */
    JSONObject conversations(Call call) {
        long me = CurrentApi.requireUser(call).optLong("id");
        Map<Long, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject m : messagesOf(me)) {
            latest.putIfAbsent(otherParty(m, me), m);
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : page(new ArrayList<>(latest.values()), call.intParam("skip", 0), PAGE)) {
            JSONObject o = message(m);
            put(o, "user", userById(otherParty(m, me)));
            list.put(o);
        }
        JSONObject result = list(latest.size(), list);
        put(result, "user", user(call.user));
        return result;
    }

    /** The messages between the user and another user (id), newest first. */
    JSONObject conversation(Call call) {
        long me = CurrentApi.requireUser(call).optLong("id");
        JSONObject other = require(store.find("users", call.longParam("id")), "No such user");
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject m : messagesOf(me)) {
            if (otherParty(m, me) == other.optLong("id")) {
                messages.add(m);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : page(messages, call.intParam("skip", 0), PAGE)) {
            list.put(message(m));
        }
        JSONObject result = list(messages.size(), list);
        put(result, "sender", user(call.user));
        put(result, "user", user(other));
        return result;
    }

    JSONObject sendMessage(Call call) {
        JSONObject user = CurrentApi.requireUser(call);
        JSONObject to = require(store.find("users", call.longParam("to")), "No such user");
        if (to.optLong("id") == user.optLong("id")) {
            throw Call.fail("You can't write to yourself");
        }
        boolean opener = true;
        for (JSONObject m : messagesOf(user.optLong("id"))) {
            opener &= otherParty(m, user.optLong("id")) != to.optLong("id");
        }
        JSONObject m = store.insert("messages", object("from_id", user.optLong("id"), "to_id", to.optLong("id"), "added", Store.now(),
                "text", requireText(call, "text", "Write a message")));
        return put(message(m), "new_conversation", opener);
    }
}
