/*
 * Posts text to a VK wall. doInBackground takes the first Pair, whose first element is the message
 * and second the access token. requestApi sends both as a UTF-8 form POST to wall.post, and the
 * inherited processJson passes the first response object to resolveObject. The result is true when
 * that object carries "post_id"; success or failure is only logged.
 */
package com.evrevo.yell.rest;

import android.util.Log;
import android.util.Pair;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class VKWallPostRequest extends VKApiRequest<Pair<String, String>, Boolean> {

    VKWallPostRequest(YellActivity ctx) {
        super(ctx, R.string.ext_publish_failed);
    }

    @Override
    protected Boolean resolveObject(JSONObject response) {
        // A missing or null object yields false, since has rejects null json.
        return has(response, "post_id");
    }

    @Override
    protected JSONObject requestApi(Pair<String, String> data) {
        HttpPost httpRequest = new HttpPost("https://api.vk.com/method/wall.post");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("message", data.first));
        nvps.add(new BasicNameValuePair("access_token", data.second));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked so requestApi keeps its
            // signature.
            throw new IllegalArgumentException(e);
        }

        return processHttpRequest(httpRequest, 0);
    }

    @Override
    protected Boolean doInBackground(Pair<String, String>... params) {
        // Only the first Pair is used; any further params are ignored.
        return executeRequest(params[0]);
    }

    @Override
    protected void processResult(Boolean result) {
        Log.e("VK WALL POST: ", Boolean.TRUE.equals(result) ? "SUCCESS" : "FAILED");
    }

}
