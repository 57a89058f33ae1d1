// Stand-in for the app's backend server: one request as the API classes see it, with its form
// fields, uploaded files (field name to the stored file's name) and the signed-in user.
package backend;

import com.sun.net.httpserver.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Call {

    public final String method;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** Uploaded files by field name, sorted so that photo[0], photo[1], ... come in order. */
    public final Map<String, String> files = new TreeMap<>(Call::compareFields);
    final Headers headers;
    /** The user that the auth headers (or, in the older protocol, the auth fields) name; null if none. */
    public JSONObject user;

    Call(String method, Headers headers) {
        this.method = method;
        this.headers = headers;
    }

    public String param(String name) {
        String value = params.get(name);
        return value == null ? null : value.trim();
    }

    public boolean has(String name) {
        return !Store.isBlank(params.get(name));
    }

    public long longParam(String name) {
        try {
            return has(name) ? (long) Double.parseDouble(param(name)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int intParam(String name, int defaultValue) {
        return has(name) ? (int) longParam(name) : defaultValue;
    }

    public double doubleParam(String name) {
        try {
            return has(name) ? Double.parseDouble(param(name).replace(',', '.')) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    /** "en" when the app asks for English, else "ru". */
    public String language() {
        return "en".equalsIgnoreCase(header("X-Yell-Api-Language")) ? "en" : "ru";
    }

    /** A localized {ru, en} value as a plain string in the call's language. */
    public String localized(Object value) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            String s = o.optString(language());
            return Store.isBlank(s) ? o.optString("ru", o.optString("en")) : s;
        }
        return value == null ? null : value.toString();
    }

    /**
     * The answer in the call's language: in English every {ru, en} text that has an English
     * version loses its Russian one (the app reads "ru" before "en"). Works on copies, so the
     * store's rows stay whole.
     */
    public Object inLanguage(Object value) {
        if (!"en".equals(language())) {
            return value;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                copy.put(inLanguage(((JSONArray) value).opt(i)));
            }
            return copy;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject o = (JSONObject) value;
        if (o.length() == 2 && o.has("ru") && !Store.isBlank(o.optString("en"))) {
            return Store.put(new JSONObject(), "en", o.opt("en"));
        }
        JSONObject copy = new JSONObject();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            Store.put(copy, key, inLanguage(o.opt(key)));
        }
        return copy;
    }

    /** Fails the call with an API error: the server answers {"errors": [message]}. */
    public static Failure fail(String message) {
        return new Failure(message);
    }

    public static class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    /** Orders "name[2]" before "name[10]". */
    static int compareFields(String a, String b) {
        int ia = a.indexOf('['), ib = b.indexOf('[');
        if (ia > 0 && ib > 0 && a.substring(0, ia).equals(b.substring(0, ib)) && a.endsWith("]") && b.endsWith("]")) {
            try {
                return Integer.compare(Integer.parseInt(a.substring(ia + 1, a.length() - 1)), Integer.parseInt(b.substring(ib + 1, b.length() - 1)));
            } catch (NumberFormatException e) {
                // plain comparison below
            }
        }
        return a.compareTo(b);
    }
}
