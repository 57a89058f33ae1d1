// Stand-in for the app's backend server, current protocol: POST /api/v2/<path>/, form or
// multipart fields, the user named by the X-Yell-Api-User-Principal / -Credential headers. Answers
// {count, list} lists, objects and {errors: [...]}, in the field names that the app's parsers in
// remote/ and model/ read, worked out on the store's data.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Store.put;

public class CurrentApi {

    static final int PAGE = 20;
    private static final int REVIEW_PAGE = 10;
    private static final int[] DEFAULT_PUSH_TYPES = {7, 9, 13, 14, 15};

    private final Store store;

    public CurrentApi(Store store) {
        this.store = store;
    }

    /** Answers one call, or returns null for a path this protocol doesn't have. */
    public JSONObject handle(String path, Call call) {
        call.user = store.authenticate(call.header("X-Yell-Api-User-Principal"), call.header("X-Yell-Api-User-Credential"));
        switch (path) {
            case "push/register": return pushRegister(call);
            case "push/seen": return pushSeen(call);
            case "push/new": return pushNew(call);
            case "push/history": return pushHistory(call);
            case "push/nearby": return pushNearby(call);
            case "geo/user": return geoUser(call);
            case "user/logout": return userLogout(call);
            case "user/auth": return userAuth(call);
            case "user/remind": return userRemind(call);
            case "user/me": return profile(requireUser(call), call);
            case "user/get": return profile(require(store.find("users", call.longParam("id")), "No such user"), call);
            case "user/edit": return userEdit(call);
            case "friends/follow": return follow(call, true);
            case "friends/unfollow": return follow(call, false);
            case "friends/followers": return userList(call, "user_id", "follower_id");
            case "friends/following": return userList(call, "follower_id", "user_id");
            case "feed/user": return userFeed(call);
            case "company/search":
            case "company/around": return search(call);
            case "company/get": return companyGet(call);
            case "company/book": return companyBook(call);
            case "company/hints": return companyHints(call);
            case "geo/hints": return geoHints(call);
            case "category/top": return categoryTop(call);
            case "category/list": return categoryList(call);
            case "review/list": return reviewList(call);
            case "review/get": return review(require(store.find("reviews", call.longParam("id")), "No such review"), call, true);
            case "review/reply": return reviewReply(call);
            case "review/add": return reviewAdd(call);
            case "review/edit": return reviewEdit(call);
            case "review/vote": return vote(call, true);
            case "review/unvote": return vote(call, false);
            case "photo/list": return photoList(call);
            case "photo/feed": return photoFeed(call);
            case "photo/add": return photoAdd(call);
            case "checkin/add": return checkinAdd(call);
            case "checkin/list": return checkinList(call);
            case "bookmark/list": return bookmarkList(call);
            case "bookmark/add": return bookmarkAdd(call);
            case "bookmark/remove": return bookmarkRemove(call);
            case "guide/list": return guideList(call);
            case "guide/get": return guide(require(store.find("guides", call.longParam("id")), "No such guide"), call, true);
            case "contest/get": return contestGet(call);
            case "contest/send": return contestSend(call);
            default: return null;
        }
    }

    // ---- helpers

    static JSONObject requireUser(Call call) {
        if (call.user == null) {
            throw Call.fail("Please sign in");
        }
        return call.user;
    }

    static <T> T require(T value, String message) {
        if (value == null) {
            throw Call.fail(message);
        }
        return value;
    }

    static String requireText(Call call, String name, String message) {
        if (!call.has(name)) {
            throw Call.fail(message);
        }
        return call.param(name);
    }

    static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static JSONObject list(int count, JSONArray list) {
        return object("count", count, "list", list);
    }

    static <T> List<T> page(List<T> rows, int skip, int max) {
        int from = Math.min(Math.max(skip, 0), rows.size());
        return rows.subList(from, Math.min(rows.size(), from + Math.max(max, 0)));
    }

    /** The edition a call is about: edition_id, else the one nearest to lat/lon. */
    JSONObject edition(Call call) {
        JSONObject edition = store.find("editions", call.longParam("edition_id"));
        if (edition == null && !Double.isNaN(call.doubleParam("lat")) && !Double.isNaN(call.doubleParam("lon"))) {
            edition = store.nearestEdition(call.doubleParam("lat"), call.doubleParam("lon"));
        }
        return edition;
    }

    static long viewerId(Call call) {
        return call.user == null ? 0 : call.user.optLong("id");
    }

    /** Elite and paid accounts are trusted: their reviews skip moderation and they may post stickers. */
    static boolean trusted(JSONObject user) {
        return user != null && (user.optBoolean("elite") || user.optBoolean("paid"));
    }

    // ---- JSON views

    JSONObject user(JSONObject u) {
        long id = u.optLong("id");
        String avatar = store.fileUrl(u.optString("avatar", null));
        return object("id", id, "name", u.optString("name"), "avatar", avatar, "avatar_big", avatar,
                "elite", u.optBoolean("elite"), "elite_vip", u.optBoolean("elite_vip"), "edition_id", u.optLong("edition_id"),
                "gender", u.optInt("gender"), "reviews_count", store.where("reviews", "user_id", id).size(),
                "has_external_id", !store.where("social_accounts", "user_id", id).isEmpty());
    }

    JSONObject userById(long id) {
        JSONObject u = store.find("users", id);
        return u == null ? null : user(u);
    }

    JSONObject profile(JSONObject u, Call call) {
        long id = u.optLong("id");
        boolean own = id == viewerId(call);
        JSONObject p = user(u);
        put(p, "slogan", u.optString("slogan"));
        put(p, "checkins_count", store.where("checkins", "user_id", id).size());
        put(p, "photos_count", store.where("photos", "user_id", id).size());
        put(p, "is_friend", store.follows(viewerId(call), id));
        put(p, "joined", u.optLong("joined"));
        put(p, "is_own_profile", own);
        put(p, "followers_count", store.where("follows", "user_id", id).size());
        put(p, "subscriptions_count", store.where("follows", "follower_id", id).size());
        put(p, "profession", u.optString("profession"));
        put(p, "hobbies", u.optString("hobbies"));
        put(p, "statement", u.optString("statement"));
        if (own) {
            put(p, "birthday", u.optLong("birthday"));
            put(p, "bookmarks_count", store.where("bookmarks", "user_id", id).size());
            put(p, "friend_offers", friendOffers(u));
            for (JSONObject a : store.where("social_accounts", "user_id", id)) {
                if (a.optInt("network") == Store.FACEBOOK) {
                    put(p, "fb_id", a.optString("ext_id"));
                } else if (a.optInt("network") == Store.VKONTAKTE) {
                    put(p, "vk_id", a.optString("ext_id"));
                }
            }
            put(p, "notifications", u.optJSONArray("notifications") == null ? new JSONArray() : u.optJSONArray("notifications"));
        }
        return p;
    }

    /** Users with an account on a social network the user has one on, whom the user doesn't follow yet. */
    JSONArray friendOffers(JSONObject u) {
        long id = u.optLong("id");
        Set<Integer> networks = new HashSet<>();
        for (JSONObject a : store.where("social_accounts", "user_id", id)) {
            networks.add(a.optInt("network"));
        }
        JSONArray offers = new JSONArray();
        for (JSONObject a : store.rows("social_accounts")) {
            long other = a.optLong("user_id");
            if (other > 0 && other != id && networks.contains(a.optInt("network")) && !store.follows(id, other)) {
                JSONObject offer = userById(other);
                put(offer, "external_name", a.optString("name"));
                put(offer, "external_photo", offer.optString("avatar"));
                offers.put(offer);
            }
        }
        return offers;
    }

    JSONObject category(JSONObject c, boolean withSubcategories) {
        JSONObject o = object("id", c.optLong("id"), "name", c.optJSONObject("name"), "parent_id", c.optLong("parent_id"), "url_name", c.optString("url_name"));
        if (withSubcategories) {
            JSONArray subs = new JSONArray();
            for (JSONObject sub : store.where("categories", "parent_id", c.optLong("id"))) {
                subs.put(category(sub, true));
            }
            if (subs.length() > 0) {
                put(o, "subcategories", subs);
            }
        }
        return o;
    }

    JSONObject photo(JSONObject p) {
        String url = store.fileUrl(p.optString("file"));
        return object("id", p.optLong("id"), "photo", url, "preview", url, "desc", p.optString("desc"));
    }

    JSONArray photos(List<JSONObject> rows) {
        JSONArray result = new JSONArray();
        for (JSONObject p : rows) {
            result.put(photo(p));
        }
        return result;
    }

    /** A company as the lists show it; origin (lat, lon) adds the distance to it. */
    JSONObject companySummary(JSONObject c, Call call, double[] origin) {
        long id = c.optLong("id");
        JSONObject o = object("id", id, "name", c.optJSONObject("name"), "edition_id", c.optLong("edition_id"),
                "is_closed", c.optBoolean("is_closed"), "address", c.optJSONObject("address"), "wgs", c.optJSONObject("wgs"),
                "score", store.score(c), "review_count", store.reviewsOf(c).size(),
                "photo_count", store.where("photos", "company_id", id).size(), "can_post_stickers", trusted(call.user));
        JSONObject main = store.mainCategory(c);
        if (main != null) {
            put(o, "main_category", category(main, false));
        }
        JSONObject last = store.latestPhoto("company_id", id);
        if (last != null) {
            put(o, "last_photo", photo(last));
        }
        if (origin != null) {
            put(o, "distance", (int) Math.round(distanceTo(c, origin)));
        }
        if (call.user != null) {
            for (JSONObject checkin : store.where("checkins", "company_id", id)) {
                if (checkin.optLong("user_id") == viewerId(call)) {
                    put(o, "checked_in", true);
                }
            }
        }
        if (c.has("partner_type")) {
            put(o, "partner_type", c.optString("partner_type"));
        }
        return o;
    }

    JSONObject companySummary(long id, Call call) {
        JSONObject c = store.find("companies", id);
        return c == null ? null : companySummary(c, call, null);
    }

    static double distanceTo(JSONObject c, double[] origin) {
        JSONObject wgs = c.optJSONObject("wgs");
        return Store.distance(origin[0], origin[1], wgs.optDouble("lat"), wgs.optDouble("lon"));
    }

    /** The custom fields the companies have, each with the values that occur among them. */
    JSONArray customFields(List<JSONObject> companies, Call call) {
        Set<Long> valueIds = new HashSet<>();
        for (JSONObject c : companies) {
            JSONArray values = c.optJSONArray("customfield_values");
            for (int i = 0; values != null && i < values.length(); i++) {
                valueIds.add(values.optLong(i));
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject field : store.rows("customfields")) {
            JSONArray values = new JSONArray();
            JSONArray all = field.optJSONArray("values");
            for (int i = 0; i < all.length(); i++) {
                JSONObject v = all.optJSONObject(i);
                if (valueIds.contains(v.optLong("id"))) {
                    values.put(object("id", v.optLong("id"), "value", call.localized(v.opt("value"))));
                }
            }
            if (values.length() > 0) {
                result.put(object("id", field.optLong("id"), "name", call.localized(field.opt("name")), "values", values));
            }
        }
        return result;
    }

    JSONObject company(JSONObject c, Call call) {
        long id = c.optLong("id");
        JSONObject o = companySummary(c, call, null);
        put(o, "phones", c.optJSONArray("phones"));
        JSONArray reviews = new JSONArray();
        for (JSONObject r : page(store.reviewsOf(c), 0, REVIEW_PAGE)) {
            reviews.put(review(r, call, false));
        }
        put(o, "reviews", object("list", reviews));
        List<JSONObject> photos = store.where("photos", "company_id", id);
        Store.sortNewest(photos);
        put(o, "photos", photos(photos));
        put(o, "working_hours", c.optJSONArray("working_hours"));
        put(o, "customfields", customFields(List.of(c), call));
        put(o, "deeplinks", c.optJSONArray("deeplinks"));
        put(o, "description", c.optJSONObject("description"));
        put(o, "url", c.optString("url", null));
        put(o, "link", store.companyLink(c));
        for (String key : new String[] {"book_phone", "book_phone_partner", "appoint_phone", "appoint_phone_partner",
                "book_link", "book_link_partner", "appoint_online", "appoint_online_partner"}) {
            put(o, key, c.opt(key));
        }
        boolean bookmarked = false;
        for (JSONObject b : store.where("bookmarks", "company_id", id)) {
            bookmarked |= call.user != null && b.optLong("user_id") == viewerId(call);
        }
        put(o, "bookmarked", bookmarked);
        put(o, "approved", !c.optBoolean("is_closed") && c.optBoolean("approved", true));
        // the first ad of another company of the edition that advertises in one of its categories
        for (JSONObject ad : store.rows("ads")) {
            JSONObject adCompany = ad.optLong("company_id") == id || ad.optLong("edition_id") != c.optLong("edition_id")
                    || !store.inCategory(c, ad.optLong("category_id")) ? null : companySummary(ad.optLong("company_id"), call);
            if (adCompany != null) {
                String stat = "ad" + ad.optLong("id") + "-" + id;
                put(adCompany, "is_ad", true);
                put(adCompany, "review_text", ad.optJSONObject("text"));
                put(adCompany, "ad_stat", stat);
                put(o, "ad_company", adCompany);
                put(o, "ad_stat", stat);
                break;
            }
        }
        return o;
    }

    JSONObject review(JSONObject r, Call call, boolean withComments) {
        long id = r.optLong("id");
        long author = r.optLong("user_id");
        long viewer = viewerId(call);
        JSONArray voters = r.optJSONArray("voters");
        JSONObject company = store.find("companies", r.optLong("company_id"));
        List<JSONObject> comments = store.where("review_comments", "review_id", id);
        JSONObject o = object("id", id, "added", r.optLong("added"), "text", r.optString("text"), "user", userById(author),
                "user_id", author, "score", r.optInt("score"), "useful", voters == null ? 0 : voters.length(),
                "comments_count", comments.size(), "can_reply", viewer > 0, "is_voted", Store.contains(voters, viewer),
                "can_vote", viewer > 0 && viewer != author, "can_edit", viewer > 0 && viewer == author,
                "published", r.optBoolean("published", true));
        if (company != null) {
            put(o, "link", store.companyLink(company) + "#review-" + id);
            put(o, "target", companySummary(company, call, null));
        }
        put(o, "photos", photos(store.where("photos", "review_id", id)));
        if (withComments) {
            comments.sort(Comparator.comparingLong(cm -> cm.optLong("added")));
            JSONArray list = new JSONArray();
            for (JSONObject cm : comments) {
                list.put(comment(cm));
            }
            put(o, "comments", list);
            for (JSONObject w : store.where("contest_winners", "review_id", id)) {
                put(o, "sweepstake_winner", object("prize", w.optString("prize"), "code", w.optString("code")));
            }
        }
        return o;
    }

    JSONObject comment(JSONObject cm) {
        JSONObject o = object("id", cm.optLong("id"), "added", cm.optLong("added"), "text", cm.optString("text"),
                "published", cm.optBoolean("published", true), "official", cm.optBoolean("official"));
        if (cm.optLong("user_id") > 0) {
            put(o, "user", userById(cm.optLong("user_id")));
        }
        if (cm.optBoolean("official")) {
            put(o, "official_avatar", store.fileUrl(cm.optString("official_avatar", null)));
        }
        return o;
    }

    JSONObject checkin(JSONObject ch, Call call) {
        return object("id", ch.optLong("id"), "added", ch.optLong("added"), "comment", ch.optString("comment"),
                "target", companySummary(ch.optLong("company_id"), call), "user", userById(ch.optLong("user_id")));
    }

    JSONObject guide(JSONObject g, Call call, boolean withReviews) {
        JSONArray reviewIds = g.optJSONArray("review_ids");
        JSONObject o = object("id", g.optLong("id"), "added", g.optLong("added"), "title", g.optString("title"),
                "preview_text", g.optString("preview_text"), "detail_text", g.optString("detail_text"),
                "review_count", reviewIds == null ? 0 : reviewIds.length(), "user", userById(g.optLong("user_id")),
                "edition_id", g.optLong("edition_id"));
        JSONObject image = store.find("photos", g.optLong("photo_id"));
        if (image != null) {
            put(o, "image", photo(image));
        }
        if (withReviews) {
            JSONArray reviews = new JSONArray();
            for (int i = 0; reviewIds != null && i < reviewIds.length(); i++) {
                JSONObject r = store.find("reviews", reviewIds.optLong(i));
                if (r != null) {
                    reviews.put(review(r, call, false));
                }
            }
            put(o, "reviews", reviews);
        }
        return o;
    }

    // ---- push notifications, devices and locations

    /** The user a call is for: the signed-in one, else the one its device was registered by. */
    JSONObject reader(Call call) {
        if (call.user != null) {
            return call.user;
        }
        JSONObject device = device(call.param("device_token"));
        return device == null ? null : store.find("users", device.optLong("user_id"));
    }

    String readerKey(Call call) {
        JSONObject user = reader(call);
        return user != null ? "u" + user.optLong("id") : call.has("device_token") ? "d" + call.param("device_token") : null;
    }

    JSONObject device(String token) {
        if (!Store.isBlank(token)) {
            for (JSONObject d : store.rows("devices")) {
                if (token.equals(d.optString("token"))) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The notifications a reader gets: their own and those for everyone (in the edition asked for). */
    List<JSONObject> notifications(Call call) {
        JSONObject user = reader(call);
        long userId = user == null ? 0 : user.optLong("id");
        long edition = call.longParam("edition_id");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject n : store.rows("notifications")) {
            long target = n.optLong("user_id");
            long nEdition = n.optLong("edition_id");
            if ((target == 0 && (nEdition == 0 || edition == 0 || nEdition == edition)) || (target > 0 && target == userId)) {
                result.add(n);
            }
        }
        Store.sortNewest(result);
        return result;
    }

    boolean isNew(JSONObject n, String readerKey) {
        JSONArray seen = n.optJSONArray("seen");
        for (int i = 0; readerKey != null && seen != null && i < seen.length(); i++) {
            if (readerKey.equals(seen.optString(i))) {
                return false;
            }
        }
        return true;
    }

    JSONObject push(JSONObject n, String readerKey) {
        long ref = n.optLong("ref");
        return object("id", ref > 0 ? ref : n.optLong("id"), "type", n.optInt("type"), "added", n.optLong("added"),
                "message", n.optString("message"), "is_new", isNew(n, readerKey), "image", store.fileUrl(n.optString("image", null)));
    }

    JSONObject pushRegister(Call call) {
        String token = requireText(call, "device_token", "No device token");
        JSONObject device = device(token);
        if (device == null) {
            device = store.insert("devices", object("token", token, "added", Store.now()));
        }
        put(device, "types", call.param("type"));
        put(device, "user_id", viewerId(call));
        return object("success", true);
    }

    JSONObject pushSeen(Call call) {
        String key = readerKey(call);
        int type = call.intParam("type", 0);
        long lastChecked = call.longParam("last_checked");
        for (JSONObject n : notifications(call)) {
            if (key != null && (type == 0 || n.optInt("type") == type) && n.optLong("added") <= lastChecked && isNew(n, key)) {
                if (n.optJSONArray("seen") == null) {
                    put(n, "seen", new JSONArray());
                }
                n.optJSONArray("seen").put(key);
            }
        }
        return object("success", true);
    }

    /**
     * The number of new notifications, and with a type the update of that type: the one named by
     * nid, else the newest one the reader hasn't seen.
     */
    JSONObject pushNew(Call call) {
        String key = readerKey(call);
        List<JSONObject> all = notifications(call);
        int count = 0;
        for (JSONObject n : all) {
            count += isNew(n, key) ? 1 : 0;
        }
        JSONObject result = object("count", count);
        int type = call.intParam("type", 0);
        long nid = call.longParam("nid");
        for (JSONObject n : all) {
            boolean named = nid > 0 && (n.optLong("id") == nid || n.optLong("ref") == nid);
            if (type > 0 && n.optInt("type") == type && (named || (nid <= 0 && isNew(n, key)))) {
                JSONObject update = object("type", type, "added", n.optLong("added"), "message", n.optString("message"),
                        "title_value", n.optString("title", null), "version", n.optString("version", null),
                        "url", store.absoluteUrl(n.optString("url", null)));
                put(result, "update", update);
                break;
            }
        }
        return result;
    }

    /**
     * Pages of 20 newest first; till (the first page's newest time) keeps later pages stable. A
     * reader with no notifications at all gets no list, which the app shows as "no notifications".
     */
    JSONObject pushHistory(Call call) {
        String key = readerKey(call);
        List<JSONObject> all = notifications(call);
        long till = call.has("till") ? call.longParam("till") : all.isEmpty() ? Store.now() : all.get(0).optLong("added");
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject n : all) {
            if (n.optLong("added") <= till && PushTypes.known(n.optInt("type"))) {
                older.add(n);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject n : page(older, call.intParam("skip", 0), PAGE)) {
            list.put(push(n, key));
        }
        return object("count", list.length(), "till", till, "list", older.isEmpty() ? null : list);
    }

    JSONObject pushNearby(Call call) {
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw Call.fail("No location");
        }
        store.insert("locations", object("lat", lat, "lon", lon, "time", Store.now(), "user_id", viewerId(call), "device_token", call.param("device_token")));
        return object("location", true);
    }

    JSONObject geoUser(Call call) {
        JSONArray locations;
        try {
            locations = new JSONArray(requireText(call, "locations", "No locations"));
        } catch (org.json.JSONException e) {
            throw Call.fail("Malformed locations");
        }
        for (int i = 0; i < locations.length(); i++) {
            JSONObject l = locations.optJSONObject(i);
            if (l != null) {
                store.insert("locations", object("lat", l.optDouble("lat"), "lon", l.optDouble("lon"), "time", l.optLong("time"),
                        "zone", l.optLong("zone"), "user_id", l.optLong("user_id"), "device_token", call.param("device_token")));
            }
        }
        return object("success", true);
    }

    JSONObject userLogout(Call call) {
        requireUser(call);
        JSONObject device = device(call.param("device_token"));
        if (device != null) {
            put(device, "user_id", 0);
        }
        return object("success", true);
    }

    // ---- users

    JSONObject userAuth(Call call) {
        int network = call.intParam("type", -1);
        String identity = call.param("identity");
        String credential = call.params.get("credential");
        JSONObject user;
        boolean created = false;
        if (network == Store.YELL) {
            if (Store.isBlank(identity) || Store.isBlank(credential)) {
                throw Call.fail("Enter your e-mail and password");
            }
            created = "1".equals(call.param("register"));
            user = emailUser(identity, credential, created);
            if (user == null) {
                return object("no_user", true);
            }
        } else {
            JSONObject account = store.socialAccount(network, identity);
            if (account == null || !account.optString("token").equals(credential)) {
                throw Call.fail("The social network did not confirm this account");
            }
            user = store.find("users", account.optLong("user_id"));
            if (user == null) {
                user = createUser(account.optString("name"), null, null);
                put(account, "user_id", user.optLong("id"));
                created = true;
                // friends on the same network hear that the user has joined
                for (JSONObject friend : store.rows("social_accounts")) {
                    if (friend.optInt("network") == network && friend != account && friend.optLong("user_id") > 0) {
                        store.notify(friend.optLong("user_id"), PushTypes.JOINED, user.optLong("id"), user.optString("name") + " has joined", null, user.optString("name"));
                    }
                }
            }
        }
        return object("id", user.optLong("id"), "name", user.optString("name"), "is_new_user", created,
                "friend_offers", friendOffers(user), "paid", user.optBoolean("paid"), "elite", user.optBoolean("elite"));
    }

    /** The account an e-mail and password sign in to, a new one when registering; null for an unknown e-mail. */
    JSONObject emailUser(String email, String password, boolean register) {
        JSONObject user = store.userByEmail(email);
        if (register) {
            if (user != null) {
                throw Call.fail("A user with this e-mail is already registered");
            }
            return createUser(email.substring(0, Math.max(1, email.indexOf('@'))), email, password);
        } else if (user != null && !password.equals(user.optString("password"))) {
            throw Call.fail("Wrong e-mail or password");
        }
        return user;
    }

    JSONObject createUser(String name, String email, String password) {
        JSONArray types = new JSONArray();
        for (int t : DEFAULT_PUSH_TYPES) {
            types.put(t);
        }
        return store.insert("users", object("name", name, "email", email, "password", password,
                "joined", Store.now(), "edition_id", 0, "notifications", types));
    }

    JSONObject userRemind(Call call) {
        JSONObject user = require(store.userByEmail(requireText(call, "email", "Enter your e-mail")), "There is no user with this e-mail");
        store.insert("reminders", object("user_id", user.optLong("id"), "email", user.optString("email"), "added", Store.now()));
        return object("remind_sent", true);
    }

    JSONObject userEdit(Call call) {
        JSONObject user = requireUser(call);
        if (call.params.containsKey("name")) {
            put(user, "name", requireText(call, "name", "Enter your name"));
        }
        if (call.has("edition_id")) {
            put(user, "edition_id", call.longParam("edition_id"));
        }
        if (call.has("notifications")) {
            JSONArray types = new JSONArray();
            for (String code : call.param("notifications").split(",")) {
                if (PushTypes.known((int) parseLong(code))) {
                    types.put(parseLong(code));
                }
            }
            put(user, "notifications", types);
            JSONObject device = device(call.param("device_token"));
            if (device != null) {
                put(device, "types", call.param("notifications"));
            }
        }
        if (call.files.containsKey("photo")) {
            put(user, "avatar", call.files.get("photo"));
        }
        return profile(user, call);
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JSONObject follow(Call call, boolean follow) {
        JSONObject user = requireUser(call);
        JSONObject other = require(store.find("users", call.longParam("id")), "No such user");
        long me = user.optLong("id"), id = other.optLong("id");
        if (me == id) {
            throw Call.fail("You can't follow yourself");
        }
        if (follow && !store.follows(me, id)) {
            store.table("follows").put(object("follower_id", me, "user_id", id, "added", Store.now()));
            store.notify(id, PushTypes.FOLLOWER, me, user.optString("name") + " is now following you", user.optString("avatar", null),
                    user.optString("name"));
        } else if (!follow) {
            for (JSONObject f : store.where("follows", "follower_id", me)) {
                if (f.optLong("user_id") == id) {
                    store.remove("follows", f);
                }
            }
        }
        return follow ? object("friend", true) : object("nonfriend", true);
    }

    JSONObject userList(Call call, String key, String otherKey) {
        JSONObject user = require(store.find("users", call.longParam("id")), "No such user");
        JSONArray list = new JSONArray();
        for (JSONObject f : store.where("follows", key, user.optLong("id"))) {
            JSONObject other = userById(f.optLong(otherKey));
            if (other != null) {
                list.put(other);
            }
        }
        return list(list.length(), list);
    }

    /** The user's reviews, check-ins and photo uploads, newest first, 10 a page older than till. */
    JSONObject userFeed(Call call) {
        JSONObject user = require(store.find("users", call.longParam("id")), "No such user");
        long id = user.optLong("id");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject r : store.where("reviews", "user_id", id)) {
            items.add(put(review(r, call, false), "feed_type", 1));
        }
        for (JSONObject ch : store.where("checkins", "user_id", id)) {
            items.add(put(checkin(ch, call), "feed_type", 2));
        }
        for (List<JSONObject> batch : photoBatches(store.where("photos", "user_id", id)).values()) {
            JSONObject first = batch.get(0);
            items.add(object("feed_type", 5, "id", first.optLong("id"), "added", first.optLong("added"), "user", user(user),
                    "target", companySummary(first.optLong("company_id"), call), "photos", photos(batch)));
        }
        Store.sortNewest(items);
        long till = call.longParam("till");
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject item : items) {
            if (till <= 0 || item.optLong("added") < till) {
                older.add(item);
            }
        }
        List<JSONObject> page = page(older, 0, REVIEW_PAGE);
        JSONObject result = list(page.size(), new JSONArray(page));
        put(result, "since", page.isEmpty() ? till : page.get(page.size() - 1).optLong("added"));
        put(result, "is_around", page.size() == older.size());
        return result;
    }

    /** Photos grouped by upload: same user, company and time. Each group is keyed by its first photo's id. */
    static Map<Long, List<JSONObject>> photoBatches(List<JSONObject> photos) {
        photos.sort(Comparator.comparingLong(p -> p.optLong("id")));
        Map<String, List<JSONObject>> byKey = new LinkedHashMap<>();
        for (JSONObject p : photos) {
            byKey.computeIfAbsent(p.optLong("user_id") + "/" + p.optLong("company_id") + "/" + p.optLong("added"), k -> new ArrayList<>()).add(p);
        }
        Map<Long, List<JSONObject>> result = new LinkedHashMap<>();
        for (List<JSONObject> batch : byKey.values()) {
            result.put(batch.get(0).optLong("id"), batch);
        }
        return result;
    }

    // ---- companies and categories

    /**
     * company/search and company/around: filters by text (what, where), category, metro, district,
     * edition, area (lat1/lon1 north-west, lat2/lon2 south-east) or distance (lat, lon and a radius
     * in metres), custom field values and opening hours; sorts and pages with skip and max.
     */
    JSONObject search(Call call) {
        String what = call.param("what"), where = call.param("where");
        long categoryId = call.longParam("category_id"), metroId = call.longParam("metro_id"), districtId = call.longParam("district_id");
        long editionId = call.longParam("edition_id");
        double lat1 = call.doubleParam("lat1"), lon1 = call.doubleParam("lon1"), lat2 = call.doubleParam("lat2"), lon2 = call.doubleParam("lon2");
        boolean bounds = !Double.isNaN(lat1) && !Double.isNaN(lon1) && !Double.isNaN(lat2) && !Double.isNaN(lon2);
        double lat = call.doubleParam("lat"), lon = call.doubleParam("lon");
        double[] point = !Double.isNaN(lat) && !Double.isNaN(lon) ? new double[] {lat, lon} : null;
        double[] origin = point == null && bounds ? new double[] {(lat1 + lat2) / 2, (lon1 + lon2) / 2} : point;
        double radius = call.has("distance") && !bounds && point != null ? call.doubleParam("distance") : 0;
        Set<Long> wanted = new HashSet<>();
        if (call.has("customfields")) {
            for (String id : call.param("customfields").split(",")) {
                wanted.add(parseLong(id));
            }
        }
        JSONObject edition = editionId > 0 ? store.find("editions", editionId) : origin != null ? store.nearestEdition(origin[0], origin[1]) : null;

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : store.rows("companies")) {
            JSONObject wgs = c.optJSONObject("wgs");
            double cLat = wgs.optDouble("lat"), cLon = wgs.optDouble("lon");
            if ((editionId > 0 && !bounds && c.optLong("edition_id") != editionId)
                    || (bounds && (cLat > Math.max(lat1, lat2) || cLat < Math.min(lat1, lat2) || cLon < Math.min(lon1, lon2) || cLon > Math.max(lon1, lon2)))
                    || (radius > 0 && distanceTo(c, origin) > radius)
                    || (categoryId > 0 && !store.inCategory(c, categoryId))
                    || (metroId > 0 && c.optLong("metro_id") != metroId)
                    || (districtId > 0 && c.optLong("district_id") != districtId)
                    || (!Store.isBlank(what) && !Store.matches(searchText(c), what))
                    || (!Store.isBlank(where) && !Store.matches(placeText(c), where))
                    || !hasValues(c, wanted)
                    || ("1".equals(call.param("is_open_now")) && !isOpen(c, ZonedDateTime.now(zone(c))))) {
                continue;
            }
            found.add(c);
        }
        Comparator<JSONObject> order;
        if (origin != null && ("1".equals(call.param("sortby_distance")) || "company/around".equals(call.method))) {
            order = Comparator.comparingDouble(c -> distanceTo(c, origin));
        } else {
            Map<Long, Double> scores = new HashMap<>();
            for (JSONObject c : found) {
                boolean nameHit = !Store.isBlank(what) && Store.matches(Store.text(c.opt("name")), what);
                scores.put(c.optLong("id"), (nameHit ? 10 : 0) + store.score(c) - (c.optBoolean("is_closed") ? 20 : 0));
            }
            order = Comparator.comparingDouble((JSONObject c) -> -scores.get(c.optLong("id"))).thenComparingLong(c -> c.optLong("id"));
        }
        found.sort(order);

        JSONArray list = new JSONArray();
        for (JSONObject c : page(found, call.intParam("skip", 0), call.intParam("max", PAGE))) {
            list.put(companySummary(c, call, point));
        }
        JSONObject result = list(found.size(), list);
        put(result, "what", what);
        put(result, "where", where);
        put(result, "rated", "1".equals(call.param("rated")));
        put(result, "for_edition", editionId > 0);
        put(result, "for_map", bounds);
        put(result, "can_post_stickers", "1".equals(call.param("for_adding_photo")) && trusted(call.user));
        put(result, "edition_id", edition == null ? 0 : edition.optLong("id"));
        put(result, "metro_id", metroId);
        put(result, "district_id", districtId);
        if (categoryId > 0 && store.find("categories", categoryId) != null) {
            put(result, "category", category(store.find("categories", categoryId), true));
        }
        if (point != null) {
            put(result, "wgs", object("lat", lat, "lon", lon));
            put(result, "distance", radius);
        }
        if ("1".equals(call.param("with_customfields"))) {
            put(result, "customfields", customFields(found, call));
            boolean hours = false;
            for (JSONObject c : found) {
                hours |= c.optJSONArray("working_hours") != null;
            }
            put(result, "has_working_hours", hours);
        }
        return result;
    }

    String searchText(JSONObject c) {
        StringBuilder text = new StringBuilder(Store.text(c.opt("name"))).append(Store.text(c.opt("description")));
        JSONArray ids = c.optJSONArray("category_ids");
        for (int i = 0; i < ids.length(); i++) {
            for (JSONObject cat = store.find("categories", ids.optLong(i)); cat != null; cat = store.find("categories", cat.optLong("parent_id"))) {
                text.append(Store.text(cat.opt("name")));
            }
        }
        return text.toString();
    }

    String placeText(JSONObject c) {
        StringBuilder text = new StringBuilder(Store.text(c.opt("address")));
        for (long id : new long[] {c.optLong("metro_id"), c.optLong("district_id")}) {
            JSONObject place = store.find("metros", id);
            text.append(place == null ? "" : Store.text(place.opt("name")));
        }
        JSONObject edition = store.find("editions", c.optLong("edition_id"));
        return text.append(edition == null ? "" : Store.text(edition.opt("name"))).toString();
    }

    static boolean hasValues(JSONObject c, Set<Long> wanted) {
        for (long id : wanted) {
            if (id > 0 && !Store.contains(c.optJSONArray("customfield_values"), id)) {
                return false;
            }
        }
        return true;
    }

    ZoneId zone(JSONObject c) {
        JSONObject edition = store.find("editions", c.optLong("edition_id"));
        return ZoneId.of(edition == null ? "Europe/Moscow" : edition.optString("time_zone", "Europe/Moscow"));
    }

    /** True when the company's hours (days 1 = Monday, seconds since midnight) cover the time. */
    static boolean isOpen(JSONObject c, ZonedDateTime time) {
        if (c.optBoolean("is_closed")) {
            return false;
        }
        JSONArray hours = c.optJSONArray("working_hours");
        int day = time.getDayOfWeek().getValue();
        int second = time.toLocalTime().toSecondOfDay();
        for (int i = 0; hours != null && i < hours.length(); i++) {
            JSONObject h = hours.optJSONObject(i);
            if (Store.contains(h.optJSONArray("days"), day) && second >= h.optInt("start_time") && second < h.optInt("end_time")) {
                return true;
            }
        }
        return false;
    }

    JSONObject companyGet(Call call) {
        return company(require(store.find("companies", call.longParam("id")), "No such company"), call);
    }

    JSONObject companyBook(Call call) {
        JSONObject c = require(store.find("companies", call.longParam("id")), "No such company");
        String name = requireText(call, "name", "Enter your name");
        String phone = requireText(call, "phone", "Enter your phone number");
        if (phone.replaceAll("\\D", "").length() < 10) {
            throw Call.fail("Enter a full phone number");
        }
        store.insert("bookings", object("company_id", c.optLong("id"), "partner", call.param("partner"), "name", name,
                "phone", phone, "user_id", viewerId(call), "added", Store.now()));
        return object("success", true);
    }

    JSONObject companyHints(Call call) {
        String query = call.param("query");
        long editionId = call.longParam("edition_id"), categoryId = call.longParam("category_id");
        JSONArray companies = new JSONArray(), categories = new JSONArray();
        if (!Store.isBlank(query)) {
            for (JSONObject cat : store.rows("categories")) {
                if (categories.length() < 5 && Store.matches(Store.text(cat.opt("name")), query)) {
                    categories.put(category(cat, false));
                }
            }
            for (JSONObject c : store.rows("companies")) {
                if (companies.length() < 5 && (editionId <= 0 || c.optLong("edition_id") == editionId)
                        && (categoryId <= 0 || store.inCategory(c, categoryId)) && Store.matches(Store.text(c.opt("name")), query)) {
                    companies.put(companySummary(c, call, null));
                }
            }
        }
        return object("query", query, "edition_id", editionId, "category_id", categoryId, "companies", companies, "categories", categories);
    }

    JSONObject geoHints(Call call) {
        String query = call.param("query");
        JSONObject edition = edition(call);
        long editionId = edition == null ? 0 : edition.optLong("id");
        JSONArray list = new JSONArray(), allMetros = new JSONArray();
        for (JSONObject place : store.rows("metros")) {
            if (editionId > 0 && place.optLong("edition_id") != editionId) {
                continue;
            }
            JSONObject item = object("type", place.optString("type"), "id", place.optLong("id"), "name", place.optJSONObject("name"));
            if (!Store.isBlank(query) && Store.matches(Store.text(place.opt("name")), query)) {
                list.put(item);
            }
            if ("metro".equals(place.optString("type"))) {
                allMetros.put(item);
            }
        }
        JSONObject result = list(list.length(), list);
        put(result, "query", query);
        put(result, "edition_id", editionId);
        put(result, "all_metros", allMetros);
        return result;
    }

    /** The top categories with their short names and icons (the size picks the icon files). */
    JSONObject categoryTop(Call call) {
        List<JSONObject> top = new ArrayList<>();
        for (JSONObject c : store.rows("categories")) {
            if (c.optInt("top") > 0) {
                top.add(c);
            }
        }
        top.sort(Comparator.comparingInt(c -> c.optInt("top")));
        String size = "xhdpi".equals(call.param("size")) ? "xhdpi" : "hdpi";
        JSONArray list = new JSONArray();
        for (JSONObject c : top) {
            JSONObject o = category(c, false);
            put(o, "short_name", c.optJSONObject("short_name"));
            put(o, "icon", object("small", store.fileUrl("icon-" + c.optLong("id") + "-small-" + size + ".png"),
                    "default", store.fileUrl("icon-" + c.optLong("id") + "-" + size + ".png")));
            list.put(o);
        }
        return list(list.length(), list);
    }

    JSONObject categoryList(Call call) {
        JSONArray list = new JSONArray();
        for (JSONObject c : store.where("categories", "parent_id", call.longParam("parent_id"))) {
            list.put(category(c, true));
        }
        return list(list.length(), list);
    }

    // ---- reviews

    JSONObject reviewList(Call call) {
        List<JSONObject> reviews;
        if (call.has("company_id")) {
            reviews = store.reviewsOf(require(store.find("companies", call.longParam("company_id")), "No such company"));
        } else {
            reviews = store.where("reviews", "user_id", require(store.find("users", call.longParam("user_id")), "No such user").optLong("id"));
            Store.sortNewest(reviews);
        }
        JSONArray list = new JSONArray();
        for (JSONObject r : page(reviews, call.intParam("skip", 0), call.intParam("max", REVIEW_PAGE))) {
            list.put(review(r, call, false));
        }
        return list(reviews.size(), list);
    }

    JSONObject reviewReply(Call call) {
        JSONObject user = requireUser(call);
        JSONObject review = require(store.find("reviews", call.longParam("id")), "No such review");
        JSONObject cm = store.insert("review_comments", object("review_id", review.optLong("id"), "user_id", user.optLong("id"),
                "added", Store.now(), "published", true, "text", requireText(call, "text", "Write a comment")));
        return put(comment(cm), "comments_count", store.where("review_comments", "review_id", review.optLong("id")).size());
    }

    JSONObject reviewAdd(Call call) {
        JSONObject user = requireUser(call);
        JSONObject company = require(store.find("companies", call.longParam("company_id")), "No such company");
        return review(addReview(call, user, company, trusted(user), null), call, true);
    }

    /**
     * Stores a new review with the photos sent with it (photo[i], photo_description[i]) and tells
     * the author's followers.
     */
    JSONObject addReview(Call call, JSONObject user, JSONObject company, boolean published, String topic) {
        JSONObject r = object("company_id", company.optLong("id"), "user_id", user.optLong("id"), "added", Store.now(),
                "published", published, "voters", new JSONArray(), "topic", topic);
        fillReview(r, call);
        store.insert("reviews", r);
        savePhotos(call, company, user, r.optLong("id"));
        store.notifyFollowers(user.optLong("id"), PushTypes.FRIEND_REVIEW, r.optLong("id"),
                user.optString("name") + " wrote a review of " + call.localized(company.opt("name")), null, user.optString("name"),
                call.localized(company.opt("name")));
        return r;
    }

    JSONObject reviewEdit(Call call) {
        JSONObject user = requireUser(call);
        JSONObject r = require(store.find("reviews", call.longParam("id")), "No such review");
        if (r.optLong("user_id") != user.optLong("id")) {
            throw Call.fail("You can only edit your own reviews");
        }
        fillReview(r, call);
        savePhotos(call, store.find("companies", r.optLong("company_id")), user, r.optLong("id"));
        return review(r, call, true);
    }

    static void fillReview(JSONObject r, Call call) {
        String text = requireText(call, "text", "Write the review");
        int score = call.intParam("score", 0);
        if (score < 1 || score > 5) {
            throw Call.fail("Rate the place from 1 to 5 stars");
        }
        put(r, "text", text);
        put(r, "score", score);
    }

    /** Stores the uploaded photo[i] files with their photo_description[i]. */
    List<JSONObject> savePhotos(Call call, JSONObject company, JSONObject user, long reviewId) {
        long added = Store.now();
        List<JSONObject> saved = new ArrayList<>();
        for (Map.Entry<String, String> file : call.files.entrySet()) {
            String field = file.getKey();
            if (field.startsWith("photo[")) {
                String desc = call.param("photo_description" + field.substring("photo".length()));
                saved.add(store.insert("photos", object("company_id", company.optLong("id"), "user_id", user.optLong("id"), "review_id", reviewId,
                        "added", added, "file", file.getValue(), "desc", desc == null ? "" : desc,
                        "lat", call.has("lat") ? call.doubleParam("lat") : null, "lon", call.has("lon") ? call.doubleParam("lon") : null,
                        "is_sticker", "1".equals(call.param("is_sticker")))));
            }
        }
        return saved;
    }

    JSONObject vote(Call call, boolean vote) {
        JSONObject user = requireUser(call);
        JSONObject r = require(store.find("reviews", call.longParam("id")), "No such review");
        long me = user.optLong("id");
        if (r.optLong("user_id") == me) {
            throw Call.fail("You can't vote for your own review");
        }
        JSONArray voters = r.optJSONArray("voters");
        if (voters == null) {
            put(r, "voters", voters = new JSONArray());
        }
        for (int i = voters.length() - 1; i >= 0; i--) {
            if (voters.optLong(i) == me) {
                voters.remove(i);
            }
        }
        if (vote) {
            voters.put(me);
        }
        return object("voted", vote, "review_id", r.optLong("id"), "useful", voters.length());
    }

    // ---- photos, check-ins, bookmarks

    JSONObject photoList(Call call) {
        List<JSONObject> photos;
        JSONObject result;
        if (call.has("company_id")) {
            JSONObject c = require(store.find("companies", call.longParam("company_id")), "No such company");
            photos = store.where("photos", "company_id", c.optLong("id"));
            result = object("company", companySummary(c, call, null));
        } else {
            JSONObject u = require(store.find("users", call.longParam("user_id")), "No such user");
            photos = store.where("photos", "user_id", u.optLong("id"));
            result = object("user", user(u));
        }
        Store.sortNewest(photos);
        put(result, "count", photos.size());
        put(result, "list", photos(page(photos, call.intParam("skip", 0), call.intParam("max", 1000))));
        return result;
    }

    /** One upload (the feed item a FRIEND_PHOTO push names by its first photo's id). */
    JSONObject photoFeed(Call call) {
        JSONObject p = require(store.find("photos", call.longParam("id")), "No such photo");
        List<JSONObject> batch = null;
        for (List<JSONObject> b : photoBatches(store.where("photos", "user_id", p.optLong("user_id"))).values()) {
            batch = b.contains(p) ? b : batch;
        }
        JSONObject result = list(batch.size(), photos(batch));
        put(result, "company", companySummary(p.optLong("company_id"), call));
        put(result, "user", userById(p.optLong("user_id")));
        return result;
    }

    JSONObject photoAdd(Call call) {
        JSONObject user = requireUser(call);
        JSONObject company = require(store.find("companies", call.longParam("company_id")), "No such company");
        return object("company", object("id", company.optLong("id"), "name", company.optJSONObject("name"), "link", store.companyLink(company)),
                "photos_added", addPhotos(call, user, company).size());
    }

    /** Stores the photos sent without a review (at least one) and tells the user's followers. */
    List<JSONObject> addPhotos(Call call, JSONObject user, JSONObject company) {
        List<JSONObject> saved = savePhotos(call, company, user, 0);
        if (saved.isEmpty()) {
            throw Call.fail("No photos were sent");
        }
        JSONObject first = saved.get(0);
        store.notifyFollowers(user.optLong("id"), PushTypes.FRIEND_PHOTO, first.optLong("id"),
                user.optString("name") + " added photos of " + call.localized(company.opt("name")), first.optString("file"),
                user.optString("name"), call.localized(company.opt("name")));
        return saved;
    }

    JSONObject checkinAdd(Call call) {
        JSONObject user = requireUser(call);
        JSONObject company = require(store.find("companies", call.longParam("id")), "No such company");
        if (company.optBoolean("is_closed")) {
            throw Call.fail("This place is closed");
        }
        store.insert("checkins", object("company_id", company.optLong("id"), "user_id", user.optLong("id"), "added", Store.now(),
                "comment", call.has("comment") ? call.param("comment") : ""));
        store.notifyFollowers(user.optLong("id"), PushTypes.FRIEND_CHECKIN, company.optLong("id"),
                user.optString("name") + " checked in at " + call.localized(company.opt("name")), null, user.optString("name"),
                call.localized(company.opt("name")));
        return object("success", true, "company", object("id", company.optLong("id"), "name", company.optJSONObject("name"),
                "link", store.companyLink(company)));
    }

    JSONObject checkinList(Call call) {
        JSONObject user = require(store.find("users", call.longParam("user_id")), "No such user");
        List<JSONObject> checkins = store.where("checkins", "user_id", user.optLong("id"));
        Store.sortNewest(checkins);
        JSONArray list = new JSONArray();
        for (JSONObject ch : page(checkins, call.intParam("skip", 0), PAGE)) {
            list.put(checkin(ch, call));
        }
        return list(checkins.size(), list);
    }

    JSONObject bookmarkList(Call call) {
        List<JSONObject> bookmarks = store.where("bookmarks", "user_id", requireUser(call).optLong("id"));
        Store.sortNewest(bookmarks);
        JSONArray list = new JSONArray();
        for (JSONObject b : bookmarks) {
            JSONObject target = companySummary(b.optLong("company_id"), call);
            if (target != null) {
                list.put(object("id", b.optLong("id"), "added", b.optLong("added"), "target", target));
            }
        }
        return list(list.length(), list);
    }

    JSONObject bookmarkAdd(Call call) {
        long me = requireUser(call).optLong("id");
        JSONObject company = require(store.find("companies", call.longParam("id")), "No such company");
        for (JSONObject b : store.where("bookmarks", "user_id", me)) {
            if (b.optLong("company_id") == company.optLong("id")) {
                return object("id", b.optLong("id"));
            }
        }
        return object("id", store.insert("bookmarks", object("user_id", me, "company_id", company.optLong("id"), "added", Store.now())).optLong("id"));
    }

    /** ids: the companies' ids, comma-separated. */
    JSONObject bookmarkRemove(Call call) {
        long me = requireUser(call).optLong("id");
        Set<Long> ids = new HashSet<>();
        for (String id : requireText(call, "ids", "No bookmarks given").split(",")) {
            ids.add(parseLong(id));
        }
        int removed = 0;
        for (JSONObject b : store.where("bookmarks", "user_id", me)) {
            if (ids.contains(b.optLong("company_id"))) {
                store.remove("bookmarks", b);
                removed++;
            }
        }
        return object("removed", removed > 0);
    }

    // ---- guides and the contest

    JSONObject guideList(Call call) {
        JSONObject edition = edition(call);
        long editionId = edition == null ? 0 : edition.optLong("id");
        List<JSONObject> guides = edition != null ? store.where("guides", "edition_id", editionId) : store.rows("guides");
        Store.sortNewest(guides);
        JSONArray list = new JSONArray();
        for (JSONObject g : page(guides, call.intParam("skip", 0), REVIEW_PAGE)) {
            list.put(guide(g, call, false));
        }
        JSONObject result = list(guides.size(), list);
        put(result, "edition_id", editionId);
        return result;
    }

    JSONObject winnerOf(Call call) {
        for (JSONObject w : store.where("contest_winners", "user_id", requireUser(call).optLong("id"))) {
            if (!w.optBoolean("claimed")) {
                return w;
            }
        }
        throw Call.fail("You have no prize to claim");
    }

    JSONObject contestGet(Call call) {
        JSONObject w = winnerOf(call);
        return object("code", w.optString("code"), "prize", w.optString("prize"));
    }

    JSONObject contestSend(Call call) {
        JSONObject w = winnerOf(call);
        if (!w.optString("code").equalsIgnoreCase(requireText(call, "winner_code", "Enter the winner's code"))) {
            throw Call.fail("Wrong winner's code");
        }
        JSONObject claim = object("code", w.optString("code"), "first_name", requireText(call, "first_name", "Enter your first name"),
                "last_name", requireText(call, "last_name", "Enter your last name"), "email", requireText(call, "email", "Enter your e-mail"),
                "phone_number", requireText(call, "phone_number", "Enter your phone number"), "added", Store.now());
        store.table("contest_claims").put(claim);
        put(w, "claimed", true);
        return object("success", true, "message", "Thank you, " + claim.optString("first_name") + "! We will contact you about your prize: " + w.optString("prize") + ".");
    }

    /** Push type codes of the app's PushType enum. */
    static final class PushTypes {
        static final int FOLLOWER = 2, JOINED = 3, FRIEND_CHECKIN = 5, FRIEND_PHOTO = 6, FRIEND_REVIEW = 11;
        private static final int[] ALL = {2, 3, 4, 5, 6, 7, 9, 11, 12, 13, 14, 15};

        static boolean known(int code) {
            for (int c : ALL) {
                if (c == code) {
                    return true;
                }
            }
            return false;
        }
    }
}
