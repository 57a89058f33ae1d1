/*
 * Base for requests that fetch JSON and render a typed result into a ViewGroup held through a weak
 * reference. onPreExecute tags the view with the token read at construction and may show a loader.
 * doInBackground hands the call to executeRequest, which reaches requestApi and callRestApi to
 * POST to the base URL plus the method path. processJson turns the JSON into an error
 * (assertResult) or a result (getResultFromSource). processResult fills the view only while its
 * tag still equals this token, so a different token written later makes the earlier result go
 * unshown.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.TaskError;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RestApiRequest<T> extends HttpApiRequest<ApiCall, T> {
    private final ContentViewPopulator<T> populator;

    private final boolean toAppend;

    private final boolean showSpinner;

    private final String baseUrl;

    private final String token;

    /**
     * Weak so the task does not keep the view alive; a cleared reference cancels the task before
     * it starts and skips delivery afterwards.
     */
    protected final WeakReference<ViewGroup> targetRef;

    protected RestApiRequest(ContentViewPopulator<T> processor, ViewGroup target, boolean append) {
        this(processor, target, append, true);
    }

    protected RestApiRequest(ContentViewPopulator<T> processor, ViewGroup target, boolean append, boolean showProgress) {
        super(Util.app(target));
        this.toAppend = append;
        this.populator = processor;
        this.targetRef = new WeakReference<ViewGroup>(target);
        this.baseUrl = Util.app(target).getString(R.string.rest_api_url);
        this.token = Util.token();
        this.showSpinner = showProgress;
    }

    @Override
    protected void onPreExecute() {
        ViewGroup view = targetRef.get();
        if (view == null) {
            cancel(true);
        } else {
            // The loader is shown only for a first page with the spinner enabled; processResult
            // and fallback hide it under the same condition.
            if (showSpinner && !toAppend) {
                Util.app(view).showLoaderView(token);
            }
            view.setTag(R.id.request_token_tag, token);
        }
    }

    @Override
    protected T doInBackground(ApiCall... data) {
        // A missing or null call yields a null result without a network request.
        if (data == null || data.length < 1 || data[0] == null) {
            return null;
        }
        return executeRequest(data[0]);
    }

    /**
     * Do all the routine - build request object and call it, cancel when necessary
     */
    @Override
    protected JSONObject requestApi(ApiCall data) {
        try {
            HttpEntity p = RestApiUtil.createSimpleFormEntity(data);
            // A cancellation check between building the body and sending it avoids a request
            // nobody will read.
            return isCancelled() ? null : callRestApi(data, p);
        } catch (UnsupportedEncodingException e) {
            return RestApiUtil.errorJson(e, R.string.error_request);
        }
    }

    protected final JSONObject callRestApi(ApiCall data, HttpEntity p) {
        HttpPost post = RestApiUtil.formRequest(baseUrl, data.getMethod(), p);
        return isCancelled() ? null : processHttpRequest(post, data.getTimeout());
    }

    /**
     * Route to the processing overriden in children
     *
     * @param json json data retrieved from response
     * @return T result
     */
    @Override
    protected final T processJson(JSONObject json) {
        TaskError error = assertResult(json);
        // Null JSON gives a null result with no error set. An error always leaves the result null
        // and is recorded through setError.
        T result = error == null && json != null ? getResultFromSource(json) : null;
        if (result == null && error != null) {
            setError(error);
        }
        return result;
    }

    @Override
    protected void processResult(T result) {
        ViewGroup view = targetRef.get();
        if (view != null) {
            // The token must still be on the view; the tag is cleared first, so a second delivery
            // for the same token does nothing.
            if (token.equals(view.getTag(R.id.request_token_tag))) {
                view.setTag(R.id.request_token_tag, null);
                if (showSpinner && !toAppend) {
                    Util.app(view).hideLoaderView(token);
                }
                // A first page is kept as the data of the view's history node, so showing the node
                // again needs no reload.
                if (!toAppend && view.getTag(R.id.history_node_tag) instanceof HistoryNode) {
                    ((HistoryNode) view.getTag(R.id.history_node_tag)).data = result;
                }
                populator.populateView(result, view, toAppend);
            }
        }
    }

    @Override
    protected void fallback(TaskError errorMessage) {
        // A cancelled task dispatches no error at all.
        if (!isCancelled()) {
            ViewGroup view = targetRef.get();
            if (view != null) {
                if (token.equals(view.getTag(R.id.request_token_tag))) {
                    view.setTag(R.id.request_token_tag, null);
                    if (showSpinner && !toAppend) {
                        Util.app(view).hideLoaderView(token);
                    }
                }
                // The error is dispatched whenever the view is still alive; only clearing the tag
                // and hiding the loader depend on the token match.
                populator.dispatchError(errorMessage, view);
            }
        }
    }

    /**
     * Route to error resolving overriden method
     *
     * @param json - json from server to parse
     * @return TaskError if the response holds an error, null otherwise
     */
    protected TaskError assertResult(JSONObject json) {
        // Null JSON gives no error. Without an "errors" field the subclass check decides; with
        // one, resolveTaskError builds the error. For example {"errors":[id]} from errorJson
        // becomes TaskError(id).
        return json == null ? null : isNull(json, "errors") ? assertResultInternal(json) : resolveTaskError(json.optJSONArray("errors"));
    }

    private TaskError resolveTaskError(JSONArray errors) {
        // A missing or empty errors array still counts as a failure, reported as the generic
        // error_responded.
        if (errors == null || errors.length() < 1) {
            return new TaskError(R.string.error_responded);
        }
        // A single element that reads as a positive int is taken as a string resource id. A single
        // text such as "bad" reads as 0 and falls through to the text branch, giving "bad\n".
        if (errors.length() == 1) {
            int messageId = errors.optInt(0, 0);
            if (messageId > 0) {
                return new TaskError(messageId);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Non-blank entries are joined, each followed by a newline, so ["a","","b"] gives
        // "a\nb\n". If every entry is blank, the generic message is used.
        for (int i = 0; i < errors.length(); i++) {
            String msg = errors.optString(i);
            if (!Util.isBlank(msg)) {
                sb.append(msg).append("\n");
            }
        }
        return sb.length() > 0 ? new TaskError(sb.toString()) : new TaskError(R.string.error_responded);
    }

    /**
     * Check response if it should be processed
     *
     * @param json - json from server to parse
     * @return TaskError if the response is not correct, null otherwise
     */
    protected abstract TaskError assertResultInternal(JSONObject json);

    /**
     * Concrete processing method gets result from json object
     *
     * @param json object retrieved from server
     * @return T result of processing
     */
    protected abstract T getResultFromSource(JSONObject json);


    protected static boolean isNull(JSONObject json, String field) {
        return Util.isNull(json, field);
    }

    /**
     * Prefers the "ru" value, then "en", and returns null when both are absent or null.
     */
    protected static String getTranslation(JSONObject json) {
        if (json == null) {
            return null;
        }
        if (isNull(json, "ru")) {
            if (!isNull(json, "en")) {
                return json.optString("en");
            }
        } else {
            return json.optString("ru");
        }
        return null;
    }

    /**
     * An empty list gives null and a single value is returned as is. Otherwise each value is
     * prefixed with the glue and the leading glue is deleted: ", " with [a, b] builds ", a, b" and
     * returns "a, b".
     */
    protected static String join(String glue, List<String> values) {
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return values.get(0);
        }

        StringBuilder sb = new StringBuilder();
        for (String addr : values) {
            sb.append(glue).append(addr);
        }
        String s = sb.delete(0, glue.length()).toString();
        return s;
    }

    /**
     * Blank and null entries are dropped first, so an array of only blanks yields null.
     */
    protected static String join(String glue, JSONArray values) {
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; i < values.length(); i++) {
            String asd = values.optString(i, "");
            if (!Util.isBlank(asd)) {
                addresses.add(asd);
            }
        }
        return join(glue, addresses);
    }

    protected static boolean isMalformedNamedEntity(JSONObject obj) {
        return isNull(obj, "name") || isNull(obj, "id");
    }

    /**
     * Returns null when the field is absent, null or blank; otherwise returns the trimmed text.
     */
    protected static String getTrimmed(JSONObject obj, String field) {
        if (!isNull(obj, field)) {
            String value = obj.optString(field);
            if (!Util.isBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }
}
