/*
 * Runs an authenticated API request in the background, validates the JSON reply, parses it into a
 * typed result and hands it to a callback held as the task's referent, recording timed request
 * statistics on the way. doInBackground stamps the start time before fetchAndParse; the fetchJson
 * override supplies the network step through sendRequest, and the parseResult override validates
 * with ArrayUtils.parseError and then the subclass checkError before calling parseData. onSuccess
 * and onError log to ApiRequestTracker and forward to onResult or deliverError, which subclasses
 * override to change which callback methods run. The errorReported flag is shared by
 * buildErrorJson and onError, so at most one error entry is logged per task.
 */
package com.evrevo.yell.remote;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public abstract class BaseApiTask<C extends RequestListener, T> extends ConnectionRequestBase {

    /**
     * Method URL captured at construction and used as the statistics and analytics key; logStats
     * records nothing when it is blank.
     */
    private final String requestName;
    /**
     * Set by doInBackground just before the fetch; logStats measures elapsed milliseconds from it
     * and skips a negative interval.
     */
    private long startTime;
    /**
     * Set by whichever of buildErrorJson or onError logs first, so the same failure is not logged
     * twice if it reaches both paths.
     */
    private boolean errorReported;

    protected BaseApiTask(C callback, ApiRequest request) {
        super(callback, request);
        requestName = request.getMethodUrl();
    }

    /**
     * Subclass rule for rejecting a reply that carries no server error; the returned TaskError is
     * what the callback finally receives.
     */
    protected abstract TaskError checkError(JSONObject json);

    /**
     * Opening the authenticated connection is the only step guarded here: an exception there
     * becomes error JSON with the request error message, while failures in reading are handled
     * inside readResponse with the load error message.
     */
    protected JSONObject sendRequest(ApiRequest input) {
        HttpURLConnection connection;
        boolean cancelled;
        try {
            connection = openAuthenticatedConnection(input);
            // Cancellation is checked after the form is sent and before the body is read. A
            // cancelled request returns null, which validateResponse treats as no error.
            cancelled = isCancelled();
        } catch (Exception e) {
            return buildErrorJson(e, R.string.ru_yell_error_request);
        }
        // The connection is dropped without reading the body.
        if (cancelled) {
            connection.disconnect();
            return null;
        }
        return readResponse(connection);
    }

    @Override
    protected JSONObject fetchJson(Object input) {
        return sendRequest((ApiRequest) input);
    }

    @Override
    protected final JSONObject buildErrorJson(Exception e, @StringRes int defaultMsgRes) {
        // A paranoiac measure - let's not log the same error twice.
        if (!errorReported && !isCancelled()) {
            errorReported = true;
            // The logged message falls back in order: the exception's message, then its toString,
            // then the default string resource, e.g. an exception with a blank message logs its
            // toString, and a null exception logs the resource text.
            String message = e != null ? e.getMessage() : null;
            if (CommonUtils.isBlank(message) && e != null) {
                message = e.toString();
            }
            if (CommonUtils.isBlank(message)) {
                message = errorString(defaultMsgRes);
            }
            logStats(ApiRequestTracker.ResponseType.ERROR_RESPONSE, message);
        }
        // Error JSON is built by the superclass whether or not logging happened, so cancelled or
        // repeated errors still produce a result.
        return super.buildErrorJson(e, defaultMsgRes);
    }

    /**
     * Runs the connection through ApiHelper.execute; a reply that completes after cancellation is
     * discarded as null, and any exception becomes error JSON with the load error message.
     */
    protected final JSONObject readResponse(HttpURLConnection connection) {
        JSONObject result;
        try {
            result = ApiHelper.execute(connection);
            if (isCancelled()) {
                return null;
            }
        } catch (Exception e) {
            return buildErrorJson(e, R.string.ru_yell_load_error);
        }
        return result;
    }

    /**
     * Returns null for resource id 0 or when no context is available, so the logged message may be
     * null.
     */
    private String errorString(@StringRes int errorRes) {
        String message = null;
        if (errorRes != 0) {
            Context context = getContext();
            if (context != null) {
                message = context.getString(errorRes);
            }
        }
        return message;
    }

    /**
     * Tracking needs a non-blank request name, a non-negative interval and a context; if any is
     * missing nothing is recorded.
     */
    private void logStats(ApiRequestTracker.ResponseType responseType, String errorString) {
        long interval = System.currentTimeMillis() - startTime;
        if (!CommonUtils.isBlank(requestName) && interval >= 0) {
            Context context = getContext();
            if (context != null) {
                ApiRequestTracker.trackRequest(context, requestName, responseType, errorString,
                        interval);
            }
        }
    }

    private TaskError validateResponse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Errors found by ArrayUtils.parseError take precedence; only when it finds none is
        // checkError consulted, and a rejection there is logged with the whole JSON.
        TaskError error =  ArrayUtils.parseError(json);
        if (error == null) {
            error = checkError(json);
            if (error != null) {
                CommonUtils.logError(this, "Invalid result JSON: %s", json);
            }
        }
        return error;
    }

    protected abstract T parseData(JSONObject result);

    @Override
    @SuppressWarnings("unchecked")
    protected final T parseResult(JSONObject result) {
        TaskError error = validateResponse(result);
        // parseData runs only on a non-null result that passed validation. A rejected result is
        // recorded with setError, so it is delivered through onError, and null is returned.
        T data = error == null && result != null ? parseData(result) : null;
        if (data == null && error != null) {
            setError(error);
        }
        return data;
    }

    /**
     * Returns ArrayUtils.isNull unchanged, so true means the key is unusable in the sense the
     * countError comment describes; callers test !hasKey when they need the key present.
     */
    protected static boolean hasKey(JSONObject json, String key) {
        return ArrayUtils.isNull(json, key);
    }

    protected static TaskError countError(JSONObject json, TaskError error) {
        // Returns the given error when "count" is absent or JSON null (as hasKey reports), and
        // null otherwise.
        return !hasKey(json, "count") ? null : error;
    }

    /**
     * Shared checkError for list replies: TaskError.LOAD_ERROR unless a usable count is present.
     */
    protected static TaskError errorResultOf(JSONObject json) {
        return countError(json, TaskError.LOAD_ERROR);
    }

    @NonNull
    @Override
    protected Executor getExecutor() {
        return THREAD_POOL;
    }

    /**
     * Called from onError only while a callback is held; FlaggedTask overrides it to pick the
     * callback method.
     */
    protected void deliverError(TaskError error, C callback) {
        callback.onRequestError(error);
    }

    /**
     * Runs on every onSuccess before the callback check, so it sees the data even when the
     * referent is gone; SearchTask uses it for analytics.
     */
    protected void onDataLoaded(T data) {
        // Nothing by default
    }

    /**
     * Called after onDataLoaded with the same data, which can be null.
     */
    protected void onResult(T data, C callback) {
        callback.onRequestSuccess(data);
    }

    protected final String getRequestName() {
        return requestName;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void onError(TaskError error) {
        // A null error is neither logged nor counted as reported but is still passed to
        // deliverError; the logged text prefers the error's message and falls back to its string
        // resource.
        if (!errorReported && !isCancelled() && error != null) {
            errorReported = true;
            String errorString = CommonUtils.isBlank(error.message) ?
                    errorString(error.messageResId) : error.message;
            logStats(ApiRequestTracker.ResponseType.API_ERROR, errorString);
        }
        C callback = (C) getReferent();
        if (callback != null) {
            deliverError(error, callback);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void onSuccess(Object data) {
        // Null data is not logged as a success but is still passed to onDataLoaded and the
        // callback.
        if (data != null) {
            logStats(ApiRequestTracker.ResponseType.SUCCESS_RESPONSE, null);
        }
        onDataLoaded((T) data);
        C callback = (C) getReferent();
        if (callback != null) {
            onResult((T) data, callback);
        }
    }

    @Override
    protected T doInBackground() {
        // Returning before the stamp leaves startTime unset for a task that never fetched.
        if (isCancelled()) {
            return null;
        }
        this.startTime = System.currentTimeMillis();
        return (T) fetchAndParse(input);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Context contextOf(Object ref) {
        return getContextOf((C) ref);
    }

    protected Context getContextOf(C callback) {
        return callback != null ? callback.getHostContext() : null;
    }

    /**
     * Attached only while the referent callback is still held.
     */
    @Override
    protected boolean isAttached() {
        return getReferent() != null;
    }

}
