/*
 * Holds one linked social-network account. The network and external id are fixed at construction,
 * while the account name can be changed later.
 */
package com.evrevo.yell.model.user;

import com.evrevo.common.i.Tag;

public class SocialAccount implements Tag {

    public final SocialNetwork network;
    /** An identifier in a social network */
    public final String externalId;
    public String accountName;

    public SocialAccount(SocialNetwork network, String externalId, String accountName) {
        this.network = network;
        this.externalId = externalId;
        this.accountName = accountName;
    }
}
