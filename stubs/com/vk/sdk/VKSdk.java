// Stand-in for the VK Android SDK (com.vk.sdk.VKSdk). A login starts the stand-in VKServiceActivity
// for a result; its result, handed over from the activity's onActivityResult, makes the token the
// current one and reaches the callback. Tokens are kept in memory only.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {

    private VKSdk() {
    }

    /**
     * Tokens live in memory, so there is nothing to load.
     */
    public static void initialize(Context applicationContext) {
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(activity, VKServiceActivity.class).putExtra("scope", scope),
                VKServiceActivity.VKServiceType.Authorization.getOuterCode());
    }

    /**
     * Takes only the result of the login screen; the user backing out gives VK_CANCELED.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VKServiceActivity.VKServiceType.Authorization.getOuterCode()) {
            return false;
        }
        String token = data != null ? data.getStringExtra(VKServiceActivity.EXTRA_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            VKAccessToken accessToken = new VKAccessToken(token, data.getStringExtra(VKServiceActivity.EXTRA_USER_ID));
            VKAccessToken.replaceToken(accessToken);
            callback.onResult(accessToken);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replaceToken(null);
    }
}
