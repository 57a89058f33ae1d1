package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

/** User's profile on an external social network */
public class ExternalAccount extends User {

    /** Name of the user's account on the network */
    public String externalName;
    /** Avatar of the user's account on the network */
    public String externalPhoto;

    public static ExternalAccount parseAccount(JSONObject json) {

        if (hasIdOrName(json)) {
            return null;
        }

        ExternalAccount account = new ExternalAccount();
        fillFromJson(account, json);

        account.externalName = ArrayUtils.getString(json, "external_name");
        account.externalPhoto = ArrayUtils.getString(json, "external_photo");
        return account;
    }
}
