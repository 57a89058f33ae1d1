/*
 * Base for tasks that publish one text message to an external network. The first parameter is
 * trimmed and passed to sendMessage, and the outcome is only logged.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;

import com.evrevo.yell.Util;
import com.evrevo.yell.model.user.UserType;

abstract class SendExtUpdateTask extends OAuthAsyncTask<String,Boolean> {

    protected SendExtUpdateTask(UserType type) {
        super(type);
    }

    @Override
    protected final Boolean doInBackground(String... params) {
        // Missing, empty or blank input yields false without calling sendMessage. For example, "
        // hi " is sent as "hi".
        return (params == null || params.length < 1 || Util.isBlank(params[0])) ? Boolean.valueOf(false) : sendMessage(params[0].trim());
    }

    protected abstract Boolean sendMessage(String str);

    @Override
    protected void processResult(Boolean result) {
        // Null and false both log as failure.
        Log.e("EXTERNAL SHARE " + type.name(), Boolean.TRUE.equals(result) ? "SUCCESSFULLY PUBLISHED" : "PUBLISH FAILED");
    }

}
