package com.evrevo.yell.contract;

/**
 * Fragment that follows the auth broadcasts: a login (with the login target), a logout, and an
 * update of the logged-in user.
 */
public interface LoadingView {
    void onAccountUpdated();

    void onLoggedOut();

    void onLoggedIn(String loginTarget);
}
