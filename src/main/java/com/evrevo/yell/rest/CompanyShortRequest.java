/*
 * Fetches a single company in its short form, reusing the search parser for both the validity
 * check and the parsed result.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.TaskError;

import org.json.JSONObject;

class CompanyShortRequest extends RestApiRequest<CompanyShort> {
    CompanyShortRequest(ContentViewPopulator<CompanyShort> resolver, ViewGroup targetView) {
       super(resolver, targetView, false, true);
    }

    /**
     * Responses flagged by isMalformedNamedEntity, or rejected by the search result field rules,
     * become error_responded.
     */
    @Override
    public TaskError assertResultInternal(final JSONObject json) {
        return isMalformedNamedEntity(json)
                || !CompanySearchRequest.fillCompanyFromJson(new CompanyShort(), json)
                ? new TaskError(R.string.error_responded)
                : null;
    }

    @Override
    protected CompanyShort getResultFromSource(JSONObject source) {
        // The fill's return value is not checked, so a source that breaks the id or name rule
        // yields a CompanyShort with default fields rather than null.
        CompanyShort c = new CompanyShort();
        CompanySearchRequest.fillCompanyFromJson(c, source);
        return c;
    }
}
