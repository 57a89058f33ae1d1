/*
 * Common login, logout and access-token contract implemented by each social network session.
 */
package com.evrevo.yell.social;

public interface SocialSession {

    void logout();

    boolean isLoggedIn();

    String getAccessToken();
}
