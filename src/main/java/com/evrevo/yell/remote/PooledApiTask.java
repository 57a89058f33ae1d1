package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

abstract class PooledApiTask<Ref, T> extends ConnectionRequestBase {

    /**
     * Shared by all PooledApiTask subclasses, so at most two such requests run at once. The rest wait
     * in the pool's queue.
     */
    public static final Executor EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * @param ref   Object
     * @param input : ApiRequest
     */
    protected PooledApiTask(Object ref, ApiRequest input) {
        super(ref, input);
    }


    /**
     * @param responseData : JSONObject
     * @return T
     */
    protected abstract T parseData(JSONObject responseData);

    /**
     * Never throws. Any exception becomes {"errors":[ru_yell_error_request]}.
     */
    protected JSONObject loadJson(ApiRequest input) {
        JSONObject json;
        try {
            HttpURLConnection connection = openAuthenticatedConnection(input);
            json = ApiHelper.execute(connection);
        } catch (Exception e) {
            json = buildErrorJson(e, R.string.ru_yell_error_request);
        }
        return json;
    }

    @Override
    protected void onError(TaskError error) {
        if (null != error) {
            // Falls back to the resource id when the error has no text.
            CommonUtils.logError(this, (null == error.message) ? ("resID " + error.messageResId) : error.message);
        }
    }

    @Override
    protected T parseResult(JSONObject jsonResult) {
        TaskError error = null;
        T result = null;
        // An empty response counts as an error, and the result stays null.
        if (ArrayUtils.isEmpty(jsonResult)) {
            error = new TaskError("NULL responded");
        } else {
            error = ArrayUtils.parseError(jsonResult);
            if (null == error) {
                result = parseData(jsonResult);
            } else if (error == TaskError.LOAD_ERROR) {
                error = new TaskError("empty [errors] responded");
            }
        }
        if (null != error) {
            setError(error);
        }
        // Null means failure. Errors go to onError, which only logs them.
        return result;
    }

    @Override
    protected void onSuccess(Object result) {
        // The log line starts with handleCancel(), e.g. "PUSH_REGISTER failed" for a null result.
        CommonUtils.logError(this, handleCancel() + " " + (null == result ? "failed" : result));
    }

    @Override
    protected Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * @return String
     */
    protected abstract String handleCancel();

    @SuppressWarnings("unchecked")
    @Override
    protected T doInBackground() {
        return (T) fetchAndParse(input);
    }

    @Override
    protected JSONObject fetchJson(Object input) {
        // Every fetch goes through loadJson, so network failures come back as error JSON, not
        // exceptions.
        return loadJson((ApiRequest) input);
    }

}
