/*
 * Reports VK login state and the access token from the VK SDK's current token, treating any
 * exception while reading it as no token. Logout is forwarded to the SDK only when the SDK reports
 * a logged-in user.
 */
package com.evrevo.yell.social;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.evrevo.common.CommonUtils;

public class VkSession implements SocialSession {

    public static VKAccessToken getCurrentToken() {
        try {
            return VKAccessToken.currentToken();
        } catch (Exception error) {
            CommonUtils.logErrorWithThrowable(VkSession.class, error, "Failed to get VK access token");
            return null;
        }
    }

    @Override
    public void logout() {
        if (VKSdk.isLoggedIn()) {
            VKSdk.logout();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return getCurrentToken() != null;
    }

    @Override
    public String getAccessToken() {
        final VKAccessToken token = getCurrentToken();
        return token != null ? token.accessToken : null;
    }
}
