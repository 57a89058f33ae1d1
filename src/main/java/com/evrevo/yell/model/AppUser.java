/*
 * A signed-in app user: a User plus token, credentials, an external id and the user type given at
 * construction.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.user.UserType;

public class AppUser extends User {
    public String token;
    public String username;
    public String password;
    public String externalId;
    public UserType type;

    public AppUser(final UserType type, final long id) {
        // The id goes into the inherited field, while the token and credential strings stay null
        // until set.
        super.id = id;
        this.type = type;
    }
}
