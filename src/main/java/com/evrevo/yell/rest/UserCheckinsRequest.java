/*
 * Turns a check-in page reply into a UserCheckinsResult. The reply gets the shared list-reply
 * check, count becomes total, and an inline callback converts each list entry and requires a
 * readable company. getResultFromJson is static, so it can be called without a request instance.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserCheckin;
import com.evrevo.yell.model.UserCheckinsResult;

import org.json.JSONObject;

/**
 * Loads a page of check-ins, {"count", "list"}; each one names its user and its company.
 */
public class UserCheckinsRequest extends RestApiRequest<UserCheckinsResult> {

    public UserCheckinsRequest(ContentViewPopulator<UserCheckinsResult> populator, ViewGroup target, boolean append) {
        super(populator, target, append);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        return RestResultListRequest.assertJson(json);
    }

    @Override
    protected UserCheckinsResult getResultFromSource(JSONObject source) {
        return getResultFromJson(source);
    }

    /**
     * A check-in whose company can't be read is left out; targetId is the company's id.
     */
    static UserCheckinsResult getResultFromJson(JSONObject source) {
        final UserCheckinsResult result = new UserCheckinsResult();
        // total comes from count, not from the size of list; a missing count reads as 0.
        result.total = source.optInt("count");
        result.list.addAll(RestResultListRequest.getListFromJson(source, new Callback<JSONObject, UserCheckin>() {
            @Override
            public UserCheckin execute(JSONObject json) {
                final CompanyShort company = new CompanyShort();
                // A company is rejected when its key is absent or JSON null, or when
                // fillCompanyFromJson returns false. The company is filled before the check-in is
                // built.
                if (isNull(json, "company") || !CompanySearchRequest.fillCompanyFromJson(company, json.optJSONObject("company")))
                    return null;
                final UserCheckin c = new UserCheckin();
                // A missing id or added reads as 0 through optLong.
                c.id = json.optLong("id");
                c.text = getTrimmed(json, "text");
                c.added = json.optLong("added");
                // A missing user passes null to User.fromJson.
                c.user = User.fromJson(json.optJSONObject("user"));
                c.company = company;
                c.targetId = company.id;
                return c;
            }
        }));
        return result;
    }
}
