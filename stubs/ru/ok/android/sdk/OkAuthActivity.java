// Stand-in for the Odnoklassniki SDK's authorization and posting screen. It holds the stand-in OK
// account, which the backend stand-in also knows: started for a result, it finishes at once with
// RESULT_OK as that account (the user agrees), handing back its uid and token.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OkAuthActivity extends Activity {

    /** The stand-in OK account. */
    public static final String UID = "3003";
    public static final String TOKEN = "ok-token-3003";

    static final String EXTRA_UID = "ru.ok.android.sdk.UID";
    static final String EXTRA_TOKEN = "ru.ok.android.sdk.TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_UID, UID).putExtra(EXTRA_TOKEN, TOKEN));
        finish();
    }
}
