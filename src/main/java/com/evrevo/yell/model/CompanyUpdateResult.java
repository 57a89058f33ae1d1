/*
 * Parses a company-save response into a success flag and the company's id, name and link.
 */
package com.evrevo.yell.model;

import org.json.JSONObject;

import com.evrevo.common.ArrayUtils;

public class CompanyUpdateResult extends CompanyBase {

    public boolean success;
    public String link;

    public static CompanyUpdateResult fromJson(JSONObject json) {
        CompanyUpdateResult result = new CompanyUpdateResult();
        result.success = json.optBoolean("success", false);

        // Without a company object, companyId stays 0 and name and link stay null. success
        // defaults to false when it is absent.
        JSONObject companyJson = ArrayUtils.isMissing(json, "company") ? null : json.optJSONObject("company");
        if (companyJson != null) {
            result.companyId = companyJson.optLong("id", 0);
            result.companyName = ArrayUtils.getLocalizedString(companyJson.optJSONObject("name"), "ru", "en");
            result.link = ArrayUtils.getString(companyJson, "link");
        }

        return result;
    }
}
