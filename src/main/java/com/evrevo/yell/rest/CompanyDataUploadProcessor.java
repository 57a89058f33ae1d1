/*
 * Base for upload requests whose success check is a single yes-or-no test on the response.
 * Subclasses implement assertJson, and a false result becomes a TaskError carrying the message id
 * given at construction.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

public abstract class CompanyDataUploadProcessor<T> extends RestApiRequest<T> {
    private final int errorMessageId;

    protected CompanyDataUploadProcessor(final ContentViewPopulator<T> resolver,
                                         final ViewGroup targetView,
                                         final int errorMessageId) {
        super(resolver, targetView, false);
        this.errorMessageId = errorMessageId;
    }

    /**
     * Final, so subclasses change validation only through assertJson.
     */
    @Override
    protected final TaskError assertResultInternal(JSONObject json) {
        return assertJson(json) ? null : new TaskError(errorMessageId);
    }

    protected abstract boolean assertJson(JSONObject json);
}
