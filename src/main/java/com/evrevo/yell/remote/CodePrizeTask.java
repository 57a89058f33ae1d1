/*
 * Loads a code and prize pair: the reply is rejected with LOAD_ERROR unless both keys pass hasKey,
 * and then both strings are read into a CodePrizePair for the listener.
 */
package com.evrevo.yell.remote;

import android.support.v4.util.Pair;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class CodePrizeTask extends ApiLoaderTask {

    public CodePrizeTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        // LOAD_ERROR when either "code" or "prize" is absent.
        return (hasKey(json, "code") || hasKey(json, "prize")) ? TaskError.LOAD_ERROR : null;
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    /**
     * Both strings are read with ArrayUtils.getString; checkError has already required both keys
     * before this runs.
     */
    protected CodePrizePair validateResponse(JSONObject json) {
        return new CodePrizePair(ArrayUtils.getString(json, "code"), ArrayUtils.getString(json, "prize"));
    }

    /**
     * Named pair type so listeners can recognise this result; first holds the code, second the
     * prize.
     */
    public static class CodePrizePair extends Pair<String, String> {

        CodePrizePair(String code, String prize) {
            super(code, prize);
        }

    }

}
