/*
 * Static HTTP helpers behind the REST requests. They turn ApiCall params into a UTF-8 form body,
 * build a POST to the base URL plus the method path, and run it on a new client whose connection
 * manager is shut down after every call. The body is buffered before the shutdown, and JSON is
 * parsed from the first '{'. errorJson builds the {"errors":[id]} shape that
 * RestApiRequest.assertResult reads, and processCallToJson chains these steps for a direct
 * synchronous call.
 */
package com.evrevo.yell.rest;

import android.util.Log;

import com.evrevo.yell.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApiUtil {

    private RestApiUtil() {
    }

    /**
     * Creates client with a given timeout value in seconds
     *
     * @param timeout int timeout in seconds
     * @return HttpClient to use in request
     */
    public static HttpClient createClient(int timeout, boolean handleRedirects) {
        HttpClient client = new DefaultHttpClient();
        final HttpParams params = client.getParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpClientParams.setRedirecting(params, handleRedirects);
        // The timeout comes in seconds and is applied in milliseconds to both the connect and the
        // read timeout; 25 becomes 25000.
        HttpConnectionParams.setConnectionTimeout(params, timeout * 1000);
        HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        return client;
    }

    /**
     * errMsg is the message used both for a non-200 status and for a body with no JSON object.
     */
    public static JSONObject processCallToJson(String url, ApiCall call, final String errMsg) throws IOException, JSONException {
        HttpEntity p = RestApiUtil.createSimpleFormEntity(call);
        HttpEntity res = processRequest(call.getTimeout(), RestApiUtil.formRequest(url, call.getMethod(), p), errMsg);
        return resolveJson(res, errMsg);
    }

    /**
     * Create request that will be sent to server
     * Add method to path and params to body.
     *
     * @param call call to execute
     * @return HttpEntityReady to POST to server
     * @throws java.io.UnsupportedEncodingException if UTF-8 encoding is not supported
     */
    public static HttpEntity createSimpleFormEntity(ApiCall call) throws UnsupportedEncodingException {
        List<NameValuePair> params = new ArrayList<>();
        if (!call.getParams().isEmpty()) {
            for (String key : call.getParams().keySet()) {
                params.add(new BasicNameValuePair(key, (String) call.getParams().get(key)));
            }
        }
        // With no params the result is null, and formRequest then sends a POST with no body.
        return params.size() > 0 ? new UrlEncodedFormEntity(params, "UTF-8") : null;
    }

    public static HttpPost formRequest(String base, ApiMethod method, HttpEntity p) {
        // A slash is added only when the base lacks a trailing one, so "base" and "base/" both
        // yield "base/" plus the method's path.
        HttpPost post = new HttpPost(base + (base.endsWith("/") ? "" : "/") + method.path);
        if (p != null) {
            post.setEntity(p);
        }
        return post;
    }

    public static HttpEntity processRequest(int timeout, HttpPost post, String errorCodeMsg) throws IOException {
        //set timeout seconds unless it is set
        timeout = timeout <= 0 ? 25 : timeout;
        HttpClient client = createClient(timeout, false);
        try {
            HttpResponse response = client.execute(post);
            if (response == null) {
                throw new IOException("Empty response from server");
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    // The status code is appended in brackets, so a 404 gives errorCodeMsg +
                    // "[404]".
                    throw new IOException(errorCodeMsg + "[" + statusCode + "]");
                }
                HttpEntity hen = response.getEntity();
                if (hen == null) {
                    throw new IOException("Empty response body from server");
                } else {
                    // Buffering reads the body into memory while the connection is still open,
                    // because the finally block shuts the connection manager down before the
                    // caller reads it.
                    return new BufferedHttpEntity(hen);
                }
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static JSONObject resolveJson(HttpEntity hen, String errMsg) throws IOException, JSONException {
        String json = EntityUtils.toString(hen, "UTF-8");
        hen.consumeContent();
        // An empty body or one without '{' raises JSONException. Any text before the first '{' is
        // skipped, so "xx{...}" parses as "{...}".
        if (Util.isEmpty(json) || !json.contains("{")) {
            throw new JSONException(errMsg);
        }
        return new JSONObject(json.substring(json.indexOf("{")));
    }

    public static JSONObject errorJson(Exception ex, int errId) {
        if (ex != null) {
            // Only a given exception is logged; the JSON carries just the message resource id.
            Log.e(RestApiUtil.class.getName(), "", ex);
        }
        JSONArray arr = new JSONArray();
        arr.put(errId);
        return new JSONObject(Collections.singletonMap("errors", arr));
    }

}
