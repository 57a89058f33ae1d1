/*
 * Runs one blocking API call for an IntentService subclass and returns the parsed JSON response.
 * fetch opens the connection through ApiHelper with this service as context, writes the request
 * form, then executes it. Every failure reaches the caller unchecked, whatever its type, so
 * subclasses need no throws clause.
 */
package com.evrevo.yell.remote;

import android.app.IntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

abstract class ApiIntentService extends IntentService {

    public ApiIntentService(String intentServiceName) {
        super(intentServiceName);
    }

    protected final JSONObject fetch(ApiRequest input) {
        try {
            JSONObject json;
            HttpURLConnection connection = ApiHelper.openApiConnection(input, this);
            ApiHelper.writeForm(input, connection);
            try {
                json = ApiHelper.execute(connection);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            return json;
        } catch (Throwable e) {
            // rethrowUnchecked always throws, so this statement never returns normally; the throw
            // keyword only satisfies the compiler's check that the method ends. Checked exceptions
            // such as IOException leave fetch undeclared and unwrapped.
            throw ApiIntentService.<RuntimeException>rethrowUnchecked(e);
        }
    }

    // passes checked exceptions on to the caller without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        // The cast to E is erased at runtime, so the original throwable is thrown as is, with no
        // wrapping and no ClassCastException.
        throw (E) throwable;
    }

}
