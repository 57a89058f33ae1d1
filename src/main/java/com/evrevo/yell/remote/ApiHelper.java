/*
 * Builds, authenticates, sends and parses JSON POST calls to the app's API over HttpURLConnection.
 * The caller opens a connection with openApiConnection or openApiConnectionAt, which sets the
 * method, timeouts, credential headers and a token derived from the URL path. It then writes the
 * form body with writeForm and calls execute, which checks the status, reads the body and parses
 * it with parseJson. Redirects are not followed, so a 301 or 302 ends in an IOException after its
 * target is logged. The CookieManager installed when the class loads is process-wide, so cookies
 * carry over between these connections.
 */
package com.evrevo.yell.remote;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.evrevo.common.AppInitializer;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

  static {
    // remember cookies between API calls
    CookieHandler.setDefault(new CookieManager());
  }

  /**
   * Only static members; no instances are created.
   */
  private ApiHelper() {}

  public static String getApiUrl(Context context) {
    // The base API address is the domain string resource followed by "/api/v2"; openApiConnection
    // appends the request's method path to it.
    return getDomain(context) + "/api/v2";
  }

  public static JSONObject execute(HttpURLConnection conn) throws IOException, JSONException {

    if (conn == null) throw new IOException("Failed to connect");

    try {
      conn.connect();

      int responseCode = conn.getResponseCode();

      // Any status other than 200 is a failure, including other 2xx codes; the server's error body
      // is logged first.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        logMessage("Non-OK result for " + conn.getURL() + ": " + readErrorMessage(conn));
        // Connections from openApiConnectionAt do not follow redirects, so a 301 or 302 arrives
        // here and its target is logged before the failure is thrown.
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
            responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
          String location = conn.getHeaderField("Location");
          logMessage("Moved to " + (CommonUtils.isBlank(location) ? "<UNKNOWN LOCATION>" : location));
        }
        throw new IOException("Non-OK result code: " + responseCode);
      }

      InputStream is = conn.getInputStream();

      if (is == null) throw new IOException("Empty response body from server");

      // The URL is passed only so that parse failures are logged with their source.
      return parseJson(readStream(is), conn.getURL());

    } finally {
      // Runs on both success and failure, so the connection is released whatever the outcome.
      conn.disconnect();
    }
  }

  public static JSONObject parseJson(String result, Object source) throws IOException, JSONException {
    // Any text before the first brace is skipped, so a body like "ok {"a":1}" parses as {"a":1}; a
    // blank body, or one with no brace at all, is rejected as non-JSON.
    if (CommonUtils.isBlank(result) || !result.contains("{")) {
      logMessage("Non-JSON result for " + source + ": " + result);
      throw new JSONException("Non-JSON result");
    }

    try {
      int jsonStart = result.indexOf("{");
      return new JSONObject(jsonStart == 0 ? result : result.substring(jsonStart));
    } catch (Exception e) {
      // JSON errors pass through unchanged; any other exception from parsing is wrapped in
      // IOException, so callers deal only with the two declared types.
      if (e instanceof JSONException) {
        throw (JSONException) e;
      } else {
        throw new IOException(e);
      }
    }
  }

  public static void writeForm(ApiRequest request, HttpURLConnection connection) throws IOException {
    // Nothing is written, and no connection is made here, when there is no connection or no
    // parameter.
    if (connection == null || request.getParams().isEmpty()) return;

    String params = encodeParams(request.getParams());

    connection.setRequestProperty(
        "Content-Type",
        "application/x-www-form-urlencoded");
    // Content type and fixed length must be set before connect. Because URLEncoder output is
    // ASCII, this byte count equals the string length, e.g. 9 for "a=x+y&b=1".
    connection.setFixedLengthStreamingMode(params.getBytes("UTF-8").length);

    boolean connected = false;

    OutputStream out = null;

    try {
      // connected is set only after connect succeeds, so the catch below disconnects only a
      // connection that was actually opened.
      connection.connect(); connected = true;
      out = connection.getOutputStream();
      PrintWriter writer = new PrintWriter(out);
      writer.print(params);
      writer.close();
    } catch (Throwable e) {
      CommonUtils.closeQuietly(out);
      if (connected) connection.disconnect();
      // The original exception is rethrown after cleanup; on success the connection stays open for
      // execute to read the response.
      throw e;
    }
    CommonUtils.closeQuietly(out);
  }

  public static HttpURLConnection openApiConnection(ApiRequest request, Context context) {
    return openApiConnectionAt(request, getApiUrl(context));
  }

  public static HttpURLConnection openApiConnectionAt(ApiRequest request, String apiUrl) {
    try {
      // Exactly one slash joins base and method path: ".../api/v2" or ".../api/v2/" with "search"
      // both give ".../api/v2/search". A request timeout of zero or less falls back to 25 seconds,
      // and redirects are off.
      HttpURLConnection connection =
          openConnection(
              new URL(apiUrl + (apiUrl.endsWith("/") ? "" : "/") + request.getMethodUrl()),
              "POST",
              request.getTimeout() > 0 ? request.getTimeout() : 25,
              false
          );

      Pair<String, String> authKey = request.extractCredentials();

      // Credential headers are sent only when the request supplies a pair.
      if (authKey != null) {
        connection.setRequestProperty("X-Yell-Api-User-Principal", authKey.first);
        connection.setRequestProperty("X-Yell-Api-User-Credential", authKey.second);
      }
      // Output must be enabled before writeForm can obtain the output stream.
      connection.setDoOutput(true);

      try {
        // The token is derived from the final URL path, so it can only be added once the URL is
        // built.
        addAuthHeaders(connection);
      } catch (Exception e) {
        throw new IOException(e);
      }

      return connection;
    } catch (Throwable e) {
      // rethrow lets checked exceptions such as IOException leave this method unchanged without a
      // throws clause.
      throw rethrow(e);
    }
  }

  public static HttpURLConnection openConnection(URL url, String method, int defaultTimeout, boolean redirects) throws IOException {
    return openConnectionWithCache(url, method, defaultTimeout, redirects, false);
  }

  public static HttpURLConnection openConnectionWithCache(URL url, String method, int defaultTimeoutSec, boolean redirects, boolean useCache) throws IOException {
    // Timeouts are given in seconds: 25 gives a 10,000 ms connect timeout (capped) and a 25,000 ms
    // read timeout; 5 gives 5,000 ms for both.
    int timeout = defaultTimeoutSec * 1000;
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod(method);
    con.setConnectTimeout(Math.min(timeout, 10000));
    con.setReadTimeout(timeout);
    con.setInstanceFollowRedirects(redirects);
    con.setDoInput(true);
    con.setUseCaches(useCache);
    return con;
  }

  public static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
    if (params == null || params.isEmpty()) return "";

    StringBuilder sb = new StringBuilder();
    for (String key : params.keySet()) {
      sb.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").
          append(URLEncoder.encode(params.get(key), "UTF-8"));
    }
    // Each key and value is URL-encoded as UTF-8 and joined with "&". The leading "&" is dropped,
    // so {a="x y", b="1"} becomes "a=x+y&b=1", in the map's iteration order.
    return sb.substring(1);
  }

  private static void logMessage(String message) {
    logError(message, null);
  }

  private static void logError(String message, Throwable throwable) {
    CommonUtils.logErrorWithThrowable(ApiHelper.class, throwable, message);
  }

  public static String readErrorMessage(HttpURLConnection conn) {
    try {
      // A null error stream is read as an empty string, so this falls back to the fixed message.
      String errorMessage = readStream(conn.getErrorStream());
      if (!CommonUtils.isBlank(errorMessage)) return errorMessage;
    } catch (IOException e) {
      logError("Can't read error message", e);
    }
    return "Unknown I/O error";
  }

  private static String readStream(InputStream is) throws IOException {
    if (is == null) return "";

    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int length = 0;
      int total = 0;
      // The whole body is buffered in memory; the 64 KB counter only triggers a flush of that
      // in-memory buffer and sets no size limit.
      while ((length = is.read(buf)) != -1) {
        bos.write(buf, 0, length);
        total += length;
        if (total > 65536) {
          bos.flush();
          total = 0;
        }
      }
      bos.flush();
      String data = bos.toString("UTF-8");
      bos.close();
      return data;
    } finally {
      CommonUtils.closeQuietly(is);
    }
  }

  private static void addAuthHeaders(HttpURLConnection connection) {
    // The token depends only on the URL path. The path, with one trailing slash removed
    // (".../search/" becomes ".../search"), is hashed with the fixed client name; that hash
    // becomes the HMAC key over the path, and the result is re-encoded twice. Any step yielding
    // nothing ends the method before any header, User-Agent included, is set.
    String methodUrl = connection.getURL().getPath();
    if (methodUrl.endsWith("/")) {
      methodUrl = methodUrl.substring(0, methodUrl.length() - 1);
    }
    // auth header: client hash
    String clientId = CommonUtils.md5Hex(("Yell-Mobile-Android" + methodUrl).getBytes());
    if (CommonUtils.isBlank(clientId)) return;

    // hash it with SHA1
    String sign = sha1Encode(clientId.getBytes());
    if (CommonUtils.isBlank(sign)) return;

    // sign hash
    sign = sign(methodUrl, sign);
    if (CommonUtils.isBlank(sign)) return;

    // get bytes
    byte[] signBytes = toAsciiBytes(sign);
    if (signBytes == null || signBytes.length <= 0) return;

    // base 64
    signBytes = base64Bytes(signBytes);
    if (signBytes == null || signBytes.length <= 0) return;

    // MD5 hash
    sign = CommonUtils.md5Hex(signBytes);
    if (CommonUtils.isBlank(sign)) return;

    // get bytes
    signBytes = toAsciiBytes(sign);
    if (signBytes == null || signBytes.length <= 0) return;

    // base 64 again
    sign = base64String(signBytes);
    if (CommonUtils.isBlank(sign)) return;

    // have a valid auth header
    connection.setRequestProperty("User-Agent", "Yell-Mobile-Android");
    connection.setRequestProperty("X-Yell-Mobile-Token", sign);

    // if not ready, use English
    if (!AppInitializer.isReady()) {
      connection.setRequestProperty("X-Yell-Api-Language", "en");
    }
  }

  private static byte[] toAsciiBytes(String string) {
    // Returns null for a blank string or when ASCII is unavailable; callers treat null or empty as
    // a failed step.
    byte[] bytes = null;
    if (!CommonUtils.isBlank(string)) {
      try {
        bytes = string.getBytes("ASCII");
      } catch (UnsupportedEncodingException e) {
        CommonUtils.logErrorByTagWithThrowable(
            "ASCII CONVERT", e, "Can't get ASCII bytes");
      }
    }
    return bytes;
  }

  private static byte[] base64Bytes(byte[] data) {
    try {
      // NO_WRAP keeps the output on one line, as a header value needs.
      return Base64.encode(data, Base64.NO_WRAP);
    } catch (Throwable e) {
      CommonUtils.logErrorByTagWithThrowable("BASE64", e, "Encoding error");
    }
    return null;
  }

  private static String base64String(byte[] data) {
    try {
      return Base64.encodeToString(data, Base64.NO_WRAP);
    } catch (Throwable e) {
      CommonUtils.logErrorByTagWithThrowable("BASE64", e, "Encoding error");
    }
    return null;
  }

  private static String sha1Encode(byte[] bytes) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA1");
      sha1.update(bytes);
      // The SHA-1 digest is returned as hex text, or null if hashing fails.
      return new String(CommonUtils.toHexChars(sha1.digest()));
    } catch (Throwable e) {
      CommonUtils.logErrorByTagWithThrowable("MD5", e, "Encoding error");
    }
    return null;
  }

  private static String sign(String data, String key) {
    // Null is returned for a blank message or an empty key. The key string's bytes in the default
    // charset form the HMAC-SHA1 key, and the digest is returned as hex.
    if (CommonUtils.isBlank(data) || key == null || key.length() == 0) return null;

    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
      return new String(CommonUtils.toHexChars(mac.doFinal(data.getBytes())));
    } catch (Throwable e) {
      CommonUtils.logErrorByTagWithThrowable("HMAC", e, "Signing error");
    }
    return null;
  }

  private static String getDomain(Context context) {
    return context.getString(R.string.ru_yell_url_domain);
  }

  // throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred unchecked and the cast is erased, so the original throwable is thrown as it
    // is. The RuntimeException return type only lets callers write "throw rethrow(e)"; the method
    // never returns normally.
    throw (T) thrown;
  }

}
