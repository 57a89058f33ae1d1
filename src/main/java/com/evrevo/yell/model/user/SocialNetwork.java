/*
 * Maps the numeric network codes found in data to networks, each with a string resource for its
 * name.
 */
package com.evrevo.yell.model.user;

import com.evrevo.yell.R;

public enum SocialNetwork {

    YELL(0, R.string.ru_yell_app_name),
    FACEBOOK(1, R.string.ru_yell_facebook_name),
    VKONTAKTE(2, R.string.ru_yell_vkontakte_name),
    ODNOKLASSNIKI(4, R.string.ru_yell_odnoklassniki_name);

    public final int code;
    /** Android string resource for the network's localized name */
    public final int nameRes;

    SocialNetwork(int code, int nameRes) {
        this.code = code;
        this.nameRes = nameRes;
    }

    /**
     * Scans every network in order. An unknown code such as 3 returns null rather than throwing.
     */
    public static
    SocialNetwork fromCode(int code) {
        for (SocialNetwork network : values()) {
            if (code == network.code) {
                return network;
            }
        }
        return null;
    }

    /**
     * Returns false for null as well as for YELL.
     */
    public static boolean isExternal(SocialNetwork network) {
        return network != null && network != YELL;
    }
}
