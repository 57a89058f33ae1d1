// Stand-in for the VK Android SDK (com.vk.sdk.VKAccessToken): a login's token, and the current one
// (kept in memory); a change of it is told to every started VKAccessTokenTracker.
package com.vk.sdk;

public class VKAccessToken {

    private static VKAccessToken current;

    public final String accessToken;
    public final String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static synchronized VKAccessToken currentToken() {
        return current;
    }

    static void replaceToken(VKAccessToken token) {
        VKAccessToken old;
        synchronized (VKAccessToken.class) {
            old = current;
            current = token;
        }
        VKAccessTokenTracker.tokenChanged(old, token);
    }
}
