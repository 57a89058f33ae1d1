/*
 * Common root for the external-account tasks. Each task is tagged with its UserType, and errors
 * are routed into processResult(null), so failures follow the same display path as results.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;

import com.evrevo.yell.Util;
import com.evrevo.yell.YellAsyncTask;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.user.UserType;

import org.json.JSONObject;

abstract class OAuthAsyncTask<K, V> extends YellAsyncTask<K, V> {

    protected final UserType type;

    protected OAuthAsyncTask(UserType type) {
        this.type = type;
    }

    @Override
    protected void fallback(TaskError errorMessage) {
        // The log tag includes the type name, for example "OAUTH TWITTER". Nothing is logged
        // without a message, but processResult(null) still runs.
        if (errorMessage != null && errorMessage.message != null) {
            Log.e("OAUTH " + type.name(), errorMessage.message);
        }
        processResult(null);
    }

    /**
     * True unless Util.isNull reports the key as null for this object.
     */
    protected static boolean hasElement(JSONObject json, String key) {
        return !Util.isNull(json, key);
    }
}
