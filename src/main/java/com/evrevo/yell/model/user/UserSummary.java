/*
 * Lightweight user model holding a photo, name, network, status text and account type. It also
 * provides JSON id validation and a lenient account-type lookup.
 */
package com.evrevo.yell.model.user;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.BaseModel;

import org.json.JSONObject;

public class UserSummary extends BaseModel {

    public String photo;
    public String name;
    public SocialNetwork network;
    public String statusText;
    /** Account status. Default value is {@link AccountType#Default} */
    public AccountType accountType = AccountType.Default;

    /**
     * Ids below 1 are rejected, as are missing ids; 0, -5 or a value that optLong cannot read as a
     * number all count as invalid.
     */
    public static boolean isIdInvalid(JSONObject obj) {
        return ArrayUtils.isNull(obj, "id") ||
               obj.optLong("id", 0) < 1;
    }

    public static enum AccountType {
        Elite, Paid, Default;
        /**
         * Matches the constant name exactly, including case. Blank or unmatched names, such as
         * "elite", give Default.
         */
        public static AccountType fromName(String name) {
            if (!CommonUtils.isBlank(name)) {
                for (AccountType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return Default;
        }
    }
}
