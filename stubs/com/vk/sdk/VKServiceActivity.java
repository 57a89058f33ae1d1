// Stand-in for the VK Android SDK's service screen (com.vk.sdk.VKServiceActivity). It holds the
// stand-in VK account, which the backend stand-in also knows: started for a result, it finishes at
// once with RESULT_OK as that account (the user agrees), handing back its user id and token.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VKServiceActivity extends Activity {

    /** The stand-in VK account. */
    public static final String USER_ID = "2002";
    public static final String TOKEN = "vk-token-2002";

    static final String EXTRA_USER_ID = "com.vk.sdk.USER_ID";
    static final String EXTRA_TOKEN = "com.vk.sdk.TOKEN";

    /**
     * The request codes the SDK's screens answer with.
     */
    public enum VKServiceType {
        Authorization(10485);

        private final int outerCode;

        VKServiceType(int outerCode) {
            this.outerCode = outerCode;
        }

        public int getOuterCode() {
            return outerCode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, USER_ID).putExtra(EXTRA_TOKEN, TOKEN));
        finish();
    }
}
