/*
 * Template for loaders that fetch an external account's user data in the background and pass it to
 * a ContentViewPopulator for the target flipper. Subclasses supply only getExternalUserData.
 * Display always goes through the populator, because processResultInternal is final.
 * OAuthAsyncLoader calls it only for non-null data.
 */
package com.evrevo.yell.rest.external;

import android.widget.ViewFlipper;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;

abstract class GetExternalUserTask extends OAuthAsyncLoader<Void, ExtData> {

    private final ContentViewPopulator<ExtData> populator;

    protected GetExternalUserTask(ContentViewPopulator<ExtData> cb, ViewFlipper tgt, UserType type) {
        super(type, tgt);
        populator = cb;
    }

    @Override
    protected ExtData doInBackground(Void... params) {
        return getExternalUserData();
    }

    protected abstract ExtData getExternalUserData();

    @Override
    protected final void processResultInternal(ExtData result, ViewFlipper target) {
        populator.populateView(result, target, false);
    }
}
