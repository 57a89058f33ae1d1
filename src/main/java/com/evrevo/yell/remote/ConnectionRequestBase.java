/*
 * Base for API tasks that build their HTTP connection from an ApiRequest. The API URL is resolved
 * once from the reference's context when the task is constructed, so later changes to that setting
 * don't affect a task that already exists. Connections are opened with ApiHelper and handed to
 * setConnection. buildErrorJson lets failures take the same "errors" array shape as server errors.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

abstract class ConnectionRequestBase<Ref, T> extends ApiTask<Ref, ApiRequest, T> {

    private final String url;

    public ConnectionRequestBase(Ref ref, ApiRequest input) {
        super(ref, input);
        this.url = ApiHelper.getApiUrl(contextOf(ref));
    }

    /**
     * Builds {"errors":[error]}, for example {"errors":[42]} for error 42. A null exception skips
     * logging, so callers can report an error code with no throwable.
     */
    protected JSONObject buildErrorJson(Exception e, int error) {
        if (null != e) {
            CommonUtils.logErrorWithThrowable(this, e, "");
        }

        JSONArray errors = new JSONArray();
        errors.put(error);

        return new JSONObject(Collections.singletonMap("errors", errors));
    }

    /**
     * The connection is registered through setConnection before it is returned, so the parent
     * ApiTask holds it as soon as it opens.
     */
    protected final HttpURLConnection openConnection(ApiRequest input) {
        final HttpURLConnection connection = ApiHelper.openApiConnectionAt(input, url);
        setConnection(connection);
        return connection;
    }

    /**
     * Opening comes before the form is written because the form is sent on that same connection.
     * An IOException from writing propagates to the caller.
     */
    protected final HttpURLConnection openAuthenticatedConnection(ApiRequest input) throws IOException {
        final HttpURLConnection connection = openConnection(input);
        ApiHelper.writeForm(input, connection);
        return connection;
    }

}
